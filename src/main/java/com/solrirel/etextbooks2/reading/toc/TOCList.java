/*
 * Shows a book's table of contents as a collapsible tree in a list. TOCReference entries arrive as
 * one flat list in which each entry's children follow it with a depth one greater. The adapter
 * keeps a second list of the rows currently shown, starting with the depth-0 entries. Expand
 * buttons insert an entry's direct children after it or remove all its descendants, and
 * selectedPos, the highlighted row, is shifted so it stays on the same entry. init also registers
 * this list with the application instance.
 */
package com.solrirel.etextbooks2.reading.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.model.book.toc.TOCReference;
import com.solrirel.etextbooks2.model.book.toc.TableOfContents;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.util.CustomTypeFace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table of contents list view.
 * 
 */
public class TOCList extends ListView {

	/**
	 * Index into the displayed rows, not the full contents list; -1 means no row is highlighted.
	 */
	private int selectedPos = -1;
	private ArrayAdapter<TOCReference> contentsListAdapter;
	private CustomTypeFace customTypeface;

	public TOCList(Context context) {
		super(context);
		init();
	}

	public TOCList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TOCList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Needs the application to already have a current readable unit; a book without a table of
	 * contents yields an empty list.
	 */
	private void init() {
		ReadableUnit book = ETextBooksApplication.getInstance()
				.getCurrentReadableUnit();

		ETextBooksApplication.getInstance().setTocListInstance(this);

		TableOfContents toc = book.getTableOfContents();
		List<TOCReference> tocReferences = toc != null ? toc.getItems()
				: Collections.<TOCReference>emptyList();
		contentsListAdapter = new TableOfContentsAdapter(getContext(),
				tocReferences);
		setAdapter(contentsListAdapter);
	}

	/**
	 * Redraws all rows so the old highlight is cleared and the new one is drawn.
	 */
	public void setSelectedItemPos(int itemPos) {
		selectedPos = itemPos;
		contentsListAdapter.notifyDataSetChanged();
	}

	public class TableOfContentsAdapter extends ArrayAdapter<TOCReference> {

		private final static int MENU_OPEN_LEVEL1_RES_ID = R.drawable.expand_btn_bg_down_grey;
		private final static int MENU_CLOSE_LEVEL1_RES_ID = R.drawable.expand_btn_bg_up_grey;
		private final static int MENU_OPEN_LEVEL2_RES_ID = R.drawable.expand_btn_bg_down_black;
		private final static int MENU_CLOSE_LEVEL2_RES_ID = R.drawable.expand_btn_bg_up_black;
		private final static int MENU_OPEN_LEVEL3_RES_ID = R.drawable.expand_btn_bg_down_black;
		private final static int MENU_CLOSE_LEVEL3_RES_ID = R.drawable.expand_btn_bg_up_black;

		private final LayoutInflater inflater;
		private final List<TOCReference> tocItems;
		/**
		 * Subset of tocItems in the same order, holding the rows the list shows; positions in
		 * getView and selectedPos refer to this list.
		 */
		private final List<TOCReference> displayedTocItems;

		public TableOfContentsAdapter(final Context context,
				final List<TOCReference> tocItems) {
			// The layout resource 0 goes unused because getView inflates rows itself, and getItem
			// and getCount are served from displayedTocItems rather than from the base adapter's
			// storage.
			super(context, 0);

			customTypeface = ETextBooksApplication.getInstance()
					.getCustomTypeface();

			this.tocItems = tocItems;
			this.displayedTocItems = new ArrayList<TOCReference>();

			inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Initially add only root elements (i.e. those with depth=0)
			for (TOCReference item : tocItems) {
				if (item.getDepth() == 0) {
					displayedTocItems.add(item);
				}
			}
		}

		@Override
		public TOCReference getItem(int position) {
			return displayedTocItems.get(position);
		}

		@Override
		public int getCount() {
			return displayedTocItems.size();
		}

		/**
		 * Every row reports id 0.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// Recycled rows keep the button visibility, backgrounds and colors of what they showed
			// before, so each of these is set again below.
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.contents_list_item, parent,
						false);
			}

			TextView title = (TextView) view.findViewById(R.id.item_title);
			title.setTypeface(customTypeface.MARIAD_PRO_REGULAR);

			title.setText(""); // By default, we should clear text because we
								// reuse views

			final TOCReference tocItem = this.getItem(position);
			final int tocItemDepth = tocItem.getDepth();

			title.append(tocItem.getTitle());

			Button expandBtn = (Button) view.findViewById(R.id.expand_btn);
			if (isExpandable(tocItem)) {
				expandBtn.setVisibility(Button.VISIBLE);
				expandBtn.setOnClickListener(new ExpandButtonClickListener(
						position, tocItem));
				// The drawable shows the action a tap would take: a collapsed entry gets the open
				// art and an expanded one gets the close art.
				int expandBtnBackground = getExpandButtonResource(
						!isExpanded(tocItem), tocItem.getDepth());
				expandBtn.setBackgroundResource(expandBtnBackground);
			} else {
				expandBtn.setVisibility(Button.GONE);
			}

			// Assumes the row layout is a RelativeLayout whose second child is a TextView.
			if (position == selectedPos) {
				view.setBackgroundResource(R.color.macaroni_and_cheese);

				((TextView) ((RelativeLayout) view).getChildAt(1))
						.setTypeface(customTypeface.MARIAD_PRO_BOLD);
				((TextView) ((RelativeLayout) view).getChildAt(1))
						.setTextColor(getResources().getColor(
								R.color.charcoal_grey_three));
			} else {
				// getTextColorId returns a resolved color value, not a resource id, which is the
				// form setTextColor takes.
				view.setBackgroundResource(getBackgroundColorId((tocItemDepth)));
				((TextView) ((RelativeLayout) view).getChildAt(1))
						.setTextColor(getTextColorId((tocItemDepth)));
			}

			return view;
		}

		/**
		 * Open art is grey at depth 0 and black deeper; close art is grey at depth 0 and black at
		 * depth 1 and beyond.
		 */
		private int getExpandButtonResource(boolean isOpen, int level) {
			int resId = MENU_OPEN_LEVEL3_RES_ID;
			if (isOpen) {
				switch (level) {
				case 0:
					resId = MENU_OPEN_LEVEL1_RES_ID;
					break;
				default:
					resId = MENU_OPEN_LEVEL3_RES_ID;
					break;
				}
			} else {
				switch (level) {
				case 0:
					resId = MENU_CLOSE_LEVEL1_RES_ID;
					break;
				case 1:
					resId = MENU_CLOSE_LEVEL2_RES_ID;
					break;
				default:
					resId = MENU_CLOSE_LEVEL3_RES_ID;
					break;
				}
			}
			return resId;
		}

		private int getBackgroundColorId(int tocItemDepth) {
			int colorId = R.color.slate_grey;
			switch (tocItemDepth) {
			case 0:
				colorId = R.color.silver_five;
				break;
			default:
				colorId = R.color.slate_grey;
				break;
			}
			return colorId;
		}

		private int getTextColorId(int tocItemDepth) {
			int color;
			switch (tocItemDepth) {
			case 0:
				color = getResources().getColor(R.color.charcoal_grey_three);
				break;
			case 1:
				color = getResources().getColor(R.color.light_grey);
				break;
			default:
				color = getResources().getColor(R.color.light_grey);
				break;
			}
			return color;
		}

		/**
		 * An entry counts as expandable when the next entry in the full list is one level deeper,
		 * and as expanded when the same holds in the displayed list.
		 */
		private boolean isExpandable(final TOCReference item) {
			return itemHasChild(item, tocItems);
		}

		private boolean isExpanded(final TOCReference item) {
			return itemHasChild(item, displayedTocItems);
		}

		/**
		 * Relies on children directly following their parent and uses the first match from
		 * indexOf; the last entry of a list never has a child. With A(0), A1(1), B(0), A has a
		 * child and B does not.
		 */
		private boolean itemHasChild(final TOCReference item,
				final List<TOCReference> tocItems) {
			boolean result = false;

			int itemDepth = item.getDepth();
			int itemIndex = tocItems.indexOf(item);
			if (itemIndex < tocItems.size() - 1) {
				TOCReference nextItem = tocItems.get(itemIndex + 1);
				if (nextItem.getDepth() == itemDepth + 1) {
					result = true;
				}
			}

			return result;
		}

		private class ExpandButtonClickListener implements View.OnClickListener {

			/**
			 * Row index captured when the row was bound; the listener is recreated on each
			 * getView, so it matches the current rows.
			 */
			private final int position;
			private final TOCReference tocItem;

			public ExpandButtonClickListener(int position, TOCReference tocItem) {
				this.position = position;
				this.tocItem = tocItem;
			}

			@Override
			public void onClick(View view) {
				// Collapsing removes every descendant, not just the direct children, so nested
				// expanded entries close too. Expanding adds only direct children, so they appear
				// collapsed.
				if (isExpanded(tocItem)) {
					final List<TOCReference> children = getChildren(tocItem,
							false);
					final int countBefore = displayedTocItems.size();
					displayedTocItems.removeAll(children);
					final int removedCount = countBefore - displayedTocItems.size();
					int expandBtnBackground = getExpandButtonResource(true,
							tocItem.getDepth());
					view.setBackgroundResource(expandBtnBackground);
					// Rows at or above the toggled one do not move. With rows [A, B] and B
					// selected at 1, expanding A at 0 with children A1 and A2 gives [A, A1, A2, B]
					// and selectedPos 3. Collapsing A removes 2 rows and returns it to 1.
					if (selectedPos <= position) {
						setSelectedItemPos(selectedPos);
					} else {
						setSelectedItemPos(selectedPos - removedCount);
					}
				} else {
					final List<TOCReference> children = getChildren(tocItem,
							true);
					displayedTocItems.addAll(position + 1, children);
					int expandBtnBackground = getExpandButtonResource(false,
							tocItem.getDepth());
					view.setBackgroundResource(expandBtnBackground);
					if (selectedPos <= position) {
						setSelectedItemPos(selectedPos);
					} else {
						setSelectedItemPos(selectedPos + children.size());
					}
				}
				// setSelectedItemPos already notifies; this call also covers the change in the row
				// set.
				TableOfContentsAdapter.this.notifyDataSetChanged();
			}

			/**
			 * Scans forward from the parent in the full list and stops at the first entry at the
			 * parent's depth or shallower, which ends its subtree. firstLevelOnly keeps only
			 * entries exactly one level deeper than the parent.
			 */
			private List<TOCReference> getChildren(final TOCReference parentItem,
					final boolean firstLevelOnly) {
				final List<TOCReference> children = new ArrayList<TOCReference>();

				int parentItemIndex = tocItems.indexOf(parentItem);
				int parentItemDepth = parentItem.getDepth();
				final int itemsCount = tocItems.size();

				for (int i = parentItemIndex + 1; i < itemsCount; i++) {
					final TOCReference item = tocItems.get(i);
					final int itemDepth = item.getDepth();

					if (itemDepth == parentItemDepth) {
						// Next node on the same level found -- it is not a
						// child (sibling).
						break;
					} else if (itemDepth < parentItemDepth) {
						// Next node is on higher level -- it is end of node's
						// subtree.
						break;
					} else {
						if (!firstLevelOnly) {
							// If we need to get all hierarchy levels
							children.add(item);
						} else if (firstLevelOnly
								&& itemDepth == (parentItemDepth + 1)) {
							// If we need only one lowest level (i.e. direct
							// children).
							children.add(item);
						}
					}
				}

				return children;
			}
		}
	}

}
