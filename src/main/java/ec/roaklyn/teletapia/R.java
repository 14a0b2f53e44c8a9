package ec.roaklyn.teletapia;

/** Application resources identifiers. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_banner_background = 0x7f060071;
    public static int ic_channel_background = 0x7f060072;
    public static int ic_launcher_background = 0x7f060073;
  }
  public static final class drawable {
    private drawable() {}

    public static int alerta = 0x7f080077;
    public static int banner_tv = 0x7f08007a;
    public static int bg_btn_reportar = 0x7f08007b;
    public static int bg_btn_reportar_selector = 0x7f08007c;
    public static int boton_redondeado = 0x7f08007d;
    public static int boton_redondeado_sinborde = 0x7f08007e;
    public static int boton_seleccion = 0x7f08007f;
    public static int fondo_contador = 0x7f0800f1;
    public static int list_item_selector = 0x7f080107;
    public static int logo_teletapia = 0x7f080108;
  }
  public static final class id {
    private id() {}

    public static int btnReportar = 0x7f0a005b;
    public static int btnReportarTexto = 0x7f0a005c;
    public static int btnSaltar = 0x7f0a005d;
    public static int bufferSpinner = 0x7f0a005e;
    public static int imageViewAd = 0x7f0a0105;
    public static int listViewCanales = 0x7f0a011a;
    public static int logoCanal = 0x7f0a011c;
    public static int logoTeleTapia = 0x7f0a011d;
    public static int nombreCanal = 0x7f0a0162;
    public static int playerContainer = 0x7f0a0187;
    public static int playerView = 0x7f0a0188;
    public static int playerViewAd = 0x7f0a0189;
    public static int progressLoader = 0x7f0a018e;
    public static int rootSecuencia = 0x7f0a019a;
    public static int selectorBar = 0x7f0a01b4;
    public static int textCounter = 0x7f0a01e9;
    public static int textNumero = 0x7f0a01eb;
  }
  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0d001c;
    public static int activity_secuencia_ads = 0x7f0d001d;
    public static int activity_splash = 0x7f0d001e;
    public static int canal_item = 0x7f0d001f;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_banner = 0x7f0f0000;
    public static int ic_banner_foreground = 0x7f0f0001;
    public static int ic_channel = 0x7f0f0002;
    public static int ic_channel_foreground = 0x7f0f0003;
    public static int ic_launcher = 0x7f0f0004;
    public static int ic_launcher_foreground = 0x7f0f0005;
    public static int ic_launcher_round = 0x7f0f0006;
  }
  public static final class raw {
    private raw() {}

    public static int sonido_intro = 0x7f110000;
  }
  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001c;
  }
  public static final class style {
    private style() {}

    public static int Theme_TeleTapia = 0x7f130297;
  }
}
