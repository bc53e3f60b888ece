/*
 * Binds each ChineseEntity to one grid cell, showing the word, its pinyin and a done mark when it
 * has been practised. The view holder looks up the three views once when the cell is inflated, and
 * each bind refreshes their content. Taps are passed to the WordItemClickListener given in the
 * constructor.
 */
package com.lanralix.android.chinese.writing.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import com.lanralix.android.chinese.writing.R
import com.lanralix.android.chinese.writing.entity.ChineseEntity
import com.lanralix.android.chinese.writing.utils.FastClickUtil

class WordItemBinder(private val wordItemClickListener: WordItemClickListener) :
    ItemViewBinder<ChineseEntity, WordItemBinder.WordHolder>() {

    override fun onBindViewHolder(holder: WordHolder, item: ChineseEntity) {
        holder.wordView.text = item.word
        holder.pinyinView.text = item.pinyin
        // Cells are reused, so visibility must be set in both branches; GONE also removes the mark
        // from the layout.
        if (item.isExercise) {
            holder.doneView.visibility = View.VISIBLE
        } else {
            holder.doneView.visibility = View.GONE
        }
        // The listener is set again on every bind so that a reused cell reports the item it now
        // shows rather than an earlier one.
        holder.itemView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                wordItemClickListener.onWordClick(item)
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): WordHolder {
        val view = inflater.inflate(R.layout.item_main_word, parent, false)
        return WordHolder(view)
    }

    inner class WordHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val wordView: AppCompatTextView = itemView.findViewById(R.id.item_main_word_view)
        val pinyinView: AppCompatTextView = itemView.findViewById(R.id.item_main_pinyin_view)
        val doneView: AppCompatImageView = itemView.findViewById(R.id.item_main_has_done)
    }

    interface WordItemClickListener {
        fun onWordClick(chineseEntity: ChineseEntity)
    }
}
