/*
 * Shows a folder's contents as rows, each with an icon, the name, the size and the last-modified
 * time of one File from list. A tap on a directory is reported through onClickedFile, while a tap
 * on any other file and every long press go to onLongClickFile, so navigation and file actions are
 * left to the CallbackClick owner. list is a var, so the owner can swap in another folder's
 * contents, and the adapter then has to be notified to redraw.
 */
package com.evvador.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvador.R
import com.evvador.tools.FontManager
import com.evvador.tools.Tools
import java.io.File

class FilesManagerAdapter(val ctx: Context, var list: ArrayList<File>, val callback: CallbackClick) : RecyclerView.Adapter<FilesManagerAdapter.ViewHolder>() {

    private val TAG = "FilesManagerAdapter"


    companion object{
        /**
         * Has two methods, so it cannot be a fun interface, and callers implement it as an object.
         */
        interface CallbackClick{
            fun onClickedFile(openFolder: File)

            fun onLongClickFile(file: File)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View = LayoutInflater.from(ctx).inflate(R.layout.adapter_files_manager, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file: File = list[holder.absoluteAdapterPosition]

        //permet d'afficher une image si le fichier est un dossier ou autre
        if(file.isDirectory){
            holder.imageView.setText(R.string.fa_folder)
        }else{
            holder.imageView.setText(R.string.fa_file)
        }

        holder.nameFile.text = file.name

        // Integer division: 1500 bytes gives 1 KB, while 800 bytes gives 0 and falls through to
        // the byte display below.
        val length: Long = file.length()/1024
        //affichage en KB si supérieur à 0, sinon en B
        if(length > 0){
            holder.lengthFile.text = " $length KB"
        }else{
            holder.lengthFile.text = " ${file.length()} B"
        }
        // lastModified returns epoch milliseconds, or 0 when the time cannot be read.
        holder.dateFile.text = Tools.millisToString(file.lastModified(), Tools.STRING_SHORT_DATE_HOUR_PATTERN)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        val imageView: TextView = itemView.findViewById(R.id.img_folder)
        val nameFile: TextView = itemView.findViewById(R.id.name_file)
        val dateFile: TextView = itemView.findViewById(R.id.date_file)
        val lengthFile: TextView = itemView.findViewById(R.id.length_file)
        val container: LinearLayout = itemView.findViewById(R.id.container)

        init {
            // The fa_folder and fa_file strings set in onBindViewHolder are drawn with this
            // typeface.
            imageView.typeface = FontManager.getFontAwesome(ctx)
            container.setOnClickListener(this)
            container.setOnLongClickListener(this)
        }
        override fun onClick(v: View?) {

            val file = getFileInSystemFromPostion()
            if(file != null){
                if(file.isDirectory){
                    callback.onClickedFile(file)
                }else{
                    // A tap on anything that is not a directory is sent down the long-press path,
                    // so both gestures reach onLongClickFile for plain files.
                    onLongClick(v)
                }
            }
        }

        override fun onLongClick(v: View?): Boolean {
            val file = getFileInSystemFromPostion()

            if(file != null){
                callback.onLongClickFile(file)
            }
            // Returning true consumes the long press, so no click is delivered after it.
            return true
        }

        /**
         * Returns null instead of throwing when the position is NO_POSITION (-1) or past the end
         * of the list, for example just after list was replaced with a shorter one.
         */
        private fun getFileInSystemFromPostion(): File?{
            return try{
                list[this.absoluteAdapterPosition]
            }catch (iob: IndexOutOfBoundsException){null}
        }
    }
}
