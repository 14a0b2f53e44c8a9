/*
 * Binds a fixed list of Canal records to rows showing each name and Glide-loaded logo. The adapter
 * keeps one selected position; each row built by getView compares its position to it to set
 * highlight state and the selector bar.
 */
package ec.roaklyn.teletapia

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide

class CanalAdapter(
    private val context: Context,
    private val canales: List<Canal>
) : BaseAdapter() {

    /**
     * -1 matches no position, so nothing is highlighted initially.
     */
    private var selectedIndex = -1

    /**
     * No notifyDataSetChanged here; rows show the change only when redrawn.
     */
    fun setSelectedIndex(index: Int) { selectedIndex = index }

    override fun getCount(): Int = canales.size
    override fun getItem(position: Int): Canal = canales[position]
    override fun getItemId(position: Int): Long = canales[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val canal = getItem(position)

        // Recycled rows arrive with old state, so every field below is reset on each call.
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.canal_item, parent, false)

        val bar = view.findViewById<View>(R.id.selectorBar)
        val logo = view.findViewById<ImageView>(R.id.logoCanal)
        val nombre = view.findViewById<TextView>(R.id.nombreCanal)

        nombre.text = canal.nombre
        Glide.with(context)
            .load(canal.logo)
            .placeholder(R.drawable.logo_teletapia)
            .into(logo)

        // ✅ Actualizar estados visuales
        view.isActivated = position == selectedIndex
        view.isSelected = position == selectedIndex
        bar.visibility = if (position == selectedIndex) View.VISIBLE else View.INVISIBLE

        return view
    }
}
