/*
 * Feeds the search panel's ListView one flat list of three sections in fixed order, glossary, main
 * text, then notes, each led by a title row and left out when its list is null or empty. getView
 * finds a position's section by subtracting each section's row count in turn, then builds a
 * freshly inflated title row or an entry row that reuses convertView when it has the expected
 * child views. query drives bold highlighting, and tapping a text or note row sends its page to
 * the ListItemClickListener.
 */
package com.solrirel.etextbooks2.reading.search.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.reading.search.beans.GlossarySearchResult;
import com.solrirel.etextbooks2.reading.search.beans.NoteSearchResult;
import com.solrirel.etextbooks2.reading.search.beans.TextSearchResult;
import com.solrirel.etextbooks2.reading.slidingPanel.SlidingPanelView;
import com.solrirel.etextbooks2.util.AndroidUtil;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * noteEntries and glossaryEntries stay null until set; textEntries starts as an empty list so
     * addTextEntries can append before any set.
     */
    private List<NoteSearchResult> noteEntries;
    private List<GlossarySearchResult> glossaryEntries;
    private List<TextSearchResult> textEntries = new ArrayList<TextSearchResult>();
    private SlidingPanelView.ListItemClickListener listItemClickListener;
    private CustomTypeFace customTypeface;
    private String query;
    /**
     * Computed once when the class loads, from the application context, and used for every note
     * date.
     */
    private static final String DATE_FORMAT = AndroidUtil.getDefaultDateFormat(ETextBooksApplication.getInstance()
            .getApplicationContext());

    public SearchResultAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();
    }

    public void setListItemClickListener(SlidingPanelView.ListItemClickListener listItemClickListener) {
        this.listItemClickListener = listItemClickListener;
    }

    @Override
    public int getCount() {
        // Each non-empty section adds its entries plus one title row.
        return getGlossaryViewsCount() + getTextViewsCount() + getNoteViewsCount();
    }

    @Override
    public Object getItem(int position) {
        // Rows are identified only by position, and the item is the position itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Example with 2 glossary and 3 text entries: glossary covers rows 0 to 2 (title, entries
        // 0 and 1), text covers rows 3 to 6; row 5 becomes 5 - 3 = 2, past the text title, so
        // getTextView(1) is called. A position beyond all sections returns null.
        View result = null;

        int currentPosition = position;
        int glossaryViewsCount = getGlossaryViewsCount();
        if (currentPosition < glossaryViewsCount) {
            if (currentPosition == 0) {
                result = getGlossaryTitleView(parent);
            } else {
                result = getGlossaryView(currentPosition - 1, convertView, parent);
            }
        } else {
            currentPosition -= glossaryViewsCount;
            int textViewsCount = getTextViewsCount();
            if (currentPosition < textViewsCount) {
                if (currentPosition == 0) {
                    result = getTextTitleView(parent);
                } else {
                    result = getTextView(currentPosition - 1, convertView, parent);
                }
            } else {
                currentPosition -= textViewsCount;
                int noteViewsCount = getNoteViewsCount();
                if (currentPosition < noteViewsCount) {
                    if (currentPosition == 0) {
                        result = getNoteTitleView(parent);
                    } else {
                        result = getNoteView(currentPosition - 1, convertView, parent);
                    }
                }
            }
        }

        return result;
    }

    public View getGlossaryView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused only if it is a LinearLayout holding the glossary text view;
        // title rows and other item types fail this check and a new row is inflated.
        if (!isGlossaryViewItem(convertView)) {
            view = inflater.inflate(R.layout.search_panel_glossary_list_item, parent, false);
        }

        final GlossarySearchResult glossaryEntry = glossaryEntries.get(position);
        TextView txtTermDefinition = (TextView) view.findViewById(R.id.glossary_term_definition);
        txtTermDefinition.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        // With a query, StringUtil wraps the matching word in bold tags and the result is rendered
        // as HTML; without one the text is shown plain.
        if (Extensions.isNotEmpty(query)) {
            txtTermDefinition.setText(Html.fromHtml(StringUtil.addBoldTagsToWord(query, glossaryEntry.getText())));
        } else {
            txtTermDefinition.setText(glossaryEntry.getText());
        }
        return view;
    }

    private boolean isGlossaryViewItem(View convertView) {
        return convertView instanceof LinearLayout && convertView.findViewById(R.id.glossary_term_definition) instanceof TextView;
    }

    public View getTextView(final int position, View convertView, ViewGroup parent) {
        final View view = !isTextViewItem(convertView) ? inflater.inflate(R.layout.search_panel_text_list_item, parent, false) : convertView;

        final TextSearchResult textEntry = textEntries.get(position);
        TextView txtPageNumber = (TextView) view.findViewById(R.id.index_page);
        txtPageNumber.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        // Pages are held zero-based and shown one-based, so page 0 displays as 1.
        txtPageNumber.setText(String.valueOf(textEntry.getPage() + 1));

        TextView txtBody = (TextView) view.findViewById(R.id.index_body);
        txtBody.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        String indexEntryText = textEntry.getText();
        // The match is bolded from the position and length recorded in the result, not by
        // searching for query; any exception from the highlighting or HTML step falls back to the
        // raw text.
        try {
            String newIndexEntryText = StringUtil.addBoldWordToContext(indexEntryText, textEntry.getSearchQueryPosition(),
                    textEntry.getSearchQueryLength());
            txtBody.setText(Html.fromHtml(StringUtil.replaceNewCarret(newIndexEntryText)));
        } catch (Exception e) {
            txtBody.setText(indexEntryText);
        }

        // keep the text on one line so that the ellipsis is shown
        txtBody.setSingleLine();
        txtBody.setEllipsize(TextUtils.TruncateAt.END);

        // A new click listener is attached on every bind, so a recycled row opens the page of the
        // entry it now shows; a page the listener cannot resolve only prints the stack trace.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listItemClickListener.onListItemClick(textEntry.getPage());
                } catch (HrefNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    private boolean isTextViewItem(View convertView) {
        return convertView instanceof LinearLayout && convertView.findViewById(R.id.index_page) instanceof TextView
                && convertView.findViewById(R.id.index_body) instanceof TextView;
    }

    public View getNoteView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (!isNoteViewItem(convertView)) {
            view = inflater.inflate(R.layout.search_panel_notes_list_item, parent, false);
        }

        final NoteSearchResult noteEntry = noteEntries.get(position);
        ((TextView) view.findViewById(R.id.note_page)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        ((TextView) view.findViewById(R.id.note_page)).setText(String.valueOf(noteEntry.getPage() + 1));

        TextView txtNote = (TextView) view.findViewById(R.id.note_text);
        txtNote.setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        // Note text goes through StringUtil.replaceNewCarret before highlighting, while the branch
        // without a query shows the raw text.
        if (Extensions.isNotEmpty(query)) {
            txtNote.setText(Html.fromHtml(StringUtil.addBoldTagsToWord(query, StringUtil.replaceNewCarret(noteEntry.getText()))));
        } else {
            txtNote.setText(noteEntry.getText());
        }

        ((TextView) view.findViewById(R.id.note_date)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        ((TextView) view.findViewById(R.id.note_date)).setText(Extensions.dateToString(noteEntry.getDate(), DATE_FORMAT));
        
        // Same tap behaviour as text rows, passing the note's zero-based page.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listItemClickListener.onListItemClick(noteEntry.getPage());
                } catch (HrefNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    private boolean isNoteViewItem(View convertView) {
        return convertView instanceof LinearLayout && convertView.findViewById(R.id.note_page) instanceof TextView
                && convertView.findViewById(R.id.note_text) instanceof TextView && convertView.findViewById(R.id.note_date) instanceof TextView;
    }

    private View getGlossaryTitleView(ViewGroup parent) {
        // Title rows are inflated without a parent on every call and never recycled; only their
        // fonts are set.
        View view = inflater.inflate(R.layout.search_panel_glossary_title, null);

        ((TextView) view.findViewById(R.id.tv_search_panel_glosaary_title_glossary_term)).setTypeface(customTypeface.MARIAD_PRO_BOLD);

        return view;
    }

    private View getTextTitleView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.search_panel_text_title, null);

        ((TextView) view.findViewById(R.id.tv_search_panel_text_title_main_text)).setTypeface(customTypeface.MARIAD_PRO_BOLD);
        ((TextView) view.findViewById(R.id.page_main_text_column_name)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);

        return view;
    }

    private View getNoteTitleView(ViewGroup parent) {
        View view = inflater.inflate(R.layout.search_panel_note_title, null);

        ((TextView) view.findViewById(R.id.tv_search_panel_note_title_notes)).setTypeface(customTypeface.MARIAD_PRO_BOLD);
        ((TextView) view.findViewById(R.id.page_notes_text_column_name)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        ((TextView) view.findViewById(R.id.page_notes_date_text_column_name)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);

        return view;
    }

    private int getGlossaryViewsCount() {
        return getViewsCount(glossaryEntries);
    }

    private int getTextViewsCount() {
        return getViewsCount(textEntries);
    }

    private int getNoteViewsCount() {
        return getViewsCount(noteEntries);
    }

    private int getViewsCount(final List<?> resultList) {
        // Null and empty both give 0, which hides the section and its title; otherwise size plus
        // one for the title, e.g. 3 entries take 4 rows.
        return resultList == null || resultList.isEmpty() ? 0 : (resultList.size() + 1);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void clear() {
        // The held lists are emptied in place rather than replaced; as the setters keep the
        // caller's list without copying, that list is emptied too. The null checks cover sections
        // never set.
        if (glossaryEntries != null) {
            glossaryEntries.clear();
        }
        if (noteEntries != null) {
            noteEntries.clear();
        }
        if(this.textEntries != null) {
            textEntries.clear();
        }

        notifyDataSetChanged();
    }

    public void setGlossaryEntries(List<GlossarySearchResult> searchGlossary) {
        // Stores the given list by reference and refreshes the ListView.
        this.glossaryEntries = searchGlossary;
        notifyDataSetChanged();
    }

    public void setNoteEntries(List<NoteSearchResult> searchNotes) {
        this.noteEntries = searchNotes;
        notifyDataSetChanged();
    }

    public void addTextEntries(List<TextSearchResult> searchText) {
        // Appends to the current text results instead of replacing them, then refreshes.
        textEntries.addAll(searchText);
        notifyDataSetChanged();
    }

    public void setTextEntries(List<TextSearchResult> textEntries) {
        this.textEntries = textEntries;
    }

    /**
     * The getters return the held lists themselves, which SearchPanel casts to ArrayList when
     * saving state.
     */
    public List<GlossarySearchResult> getGlossaryEntries() {
        return glossaryEntries;
    }

    public List<NoteSearchResult> getNoteEntries() {
        return noteEntries;
    }

    public List<TextSearchResult> getTextEntries() {
        return textEntries;
    }
}
