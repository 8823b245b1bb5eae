/*
 * Shows LK tasks in a RecyclerView. The adapter keeps its own copy of the task list, binds each
 * task to a title and a one-line meta string, and forwards taps to the callback. setItems replaces
 * the whole content and rebinds every row.
 */
package com.syvador.velograph_ii.lk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvador.velograph_ii.R;
import com.syvador.velograph_ii.lk.api.LkProjectRef;
import com.syvador.velograph_ii.lk.api.LkTaskItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Адаптер списка заданий ЛК: название, статус, срок и проект (опц.).
 */
public class LkTaskListAdapter extends RecyclerView.Adapter<LkTaskListAdapter.Holder> {

    public interface OnTaskClick {
        void onTaskClick(LkTaskItem task);
    }

    private final List<LkTaskItem> items = new ArrayList<>();
    private final OnTaskClick listener;

    /**
     * initial must not be null here, unlike setItems, which treats null as an empty list.
     */
    public LkTaskListAdapter(List<LkTaskItem> initial, OnTaskClick listener) {
        this.items.addAll(initial);
        this.listener = listener;
    }

    /**
     * The caller's list is copied, so later changes to it do not show until setItems is called
     * again.
     */
    public void setItems(List<LkTaskItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lk_task, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        LkTaskItem t = items.get(position);
        // A missing title is shown as an em dash.
        holder.title.setText(t.title != null ? t.title : "—");
        LkProjectRef project = t.project;
        // There are three cases: a project with a title shows that title, a project without a
        // title shows "-", and no project gives "" so that segment is dropped.
        String projectTitle = (project != null && project.title != null) ? project.title : (project != null ? "-" : "");
        // For example, status "new", no due date and project "A" give "new |  | A"; with no
        // project the result is "new | ".
        String meta = (t.status != null ? t.status : "") + " | " + (t.dueDate != null ? t.dueDate : "")
                + (projectTitle.isEmpty() ? "" : " | " + projectTitle);
        holder.meta.setText(meta);

        // The click handler is reattached on each bind and captures that row's task; a null
        // listener makes taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onTaskClick(t);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView meta;

        Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_task_title);
            meta = itemView.findViewById(R.id.item_task_meta);
        }
    }
}
