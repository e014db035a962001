/*
 * Grid adapter over the current account's AuthCards, taken from the Data singleton and narrowed by
 * a card filter string, a page number and an optional name-search result list.
 * notifyDataSetChanged recomputes count and stores a visible flag on each card. getItem then walks
 * the same list, counting only visible cards on the page, so positions are valid only after a
 * refresh. Page 0 means all pages. Selections mark positions for a highlighted background, and the
 * static text colour is shared by every instance.
 */
package com.raltarex.mobileaccessforandroid.appmark;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.auth.ComRaltaRexAuth;
import com.raltarex.mobileaccessforandroid.model.AuthCard;
import com.raltarex.mobileaccessforandroid.model.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppmarkAdapter extends BaseAdapter implements Filterable {
	public static final String TAG = "AuthCardMetaData";
	private static int backgroundColor = Color.parseColor("#eef2f2");

	public static void setBackgroundColor(int backgroundColor) {
		AppmarkAdapter.backgroundColor = backgroundColor;
	}

	public static void setTextColor(int textColor) {
		AppmarkAdapter.textColor = textColor;
	}

	/**
	 * Static, so setTextColor changes the label colour of every adapter the next time its views
	 * are bound.
	 */
	private static int textColor = Color.parseColor("#000000");
	
	private LayoutInflater inflator;

	/**
	 * Null means no filter; otherwise ComRaltaRexAuth.isCardInFilter decides whether a card is
	 * visible.
	 */
	private String cardFilter;

	/**
	 * Holds the last search result; null means the account's full card list is used.
	 */
	private List<AuthCard> cardFilterList;
	
	/**
	 * Keyed by adapter position. Any key that is present, even one mapped to false, highlights the
	 * cell.
	 */
	private Map<Integer, Boolean> selections;

	public AppmarkAdapter(int page, Context context, String filter) {
		super();
		this.page = page;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// Converts 67 dp to pixels with a floor of 90 px; for example, density 1.0 gives 67, which
		// is raised to 90, and density 2.0 gives 134.
		iconSize = (int) (metrics.density * 67f);
		iconSize = Math.max(90, iconSize);
		
		Log.i("AppmarkAdapter", "iconSize: " + iconSize);
		Log.i("AppmarkAdapter", "width: " + metrics.widthPixels);
		Log.i("AppmarkAdapter", "xdpi: " + metrics.xdpi);
		Log.i("AppmarkAdapter", "density: " + metrics.density);
		Log.i("AppmarkAdapter", "densityDpi: " + metrics.densityDpi);
		
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.cardFilter = filter;
		
		if (selections == null) {
			selections = new HashMap<>();
		}
	}

	/**
	 * Cached by notifyDataSetChanged, and 0 until that method first runs.
	 */
	private int count;
	private int page;
	private int iconSize;

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public void notifyDataSetChanged() {
		// The visible flag is stored on the AuthCard objects themselves, and the page only affects
		// the count. For example, with no filter and cards on pages 1, 1 and 2, page 0 counts 3
		// and page 1 counts 2.
		count = 0;
		if (Data.getData().getCurrentAccount() != null) {
			if (Data.getData().getCurrentAccount().getCards() != null) {
				for (AuthCard card :  cardFilterList == null ? Data.getData().getCurrentAccount().getCards().getCards() : cardFilterList) {
					if (cardFilter == null || ComRaltaRexAuth.isCardInFilter(cardFilter, card)) {
						card.setVisible(true);
						if (page == 0 || page == card.getPage()) {
							count++;
						}
					} else {
						card.setVisible(false);
					}
				}
			}
		}
		Log.d("AppmarkAdapter", "total cards: " + count + " for page: " + page);
		super.notifyDataSetChanged();
	}

	@Override
	public AuthCard getItem(int position) {
		if (Data.getData().getCurrentAccount() == null) {
			return null;
		}
		int index = 0;
		for (AuthCard card :  cardFilterList == null ? Data.getData().getCurrentAccount().getCards().getCards() : cardFilterList) {
			if (card.isVisible()) {
				if (page == 0 || page == card.getPage()) {
					// index advances only for visible cards on this page, so position 1 returns
					// the second such card.
					if (index++ == position) {
						return card;
					}
				}
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		AuthCard card = getItem(position);
		if (card == null) {
			return 0;
		}
		// Cards without an id all map to 0, and different ids can share a hash.
		return card.getId() == null ? 0 : card.getId().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflator.inflate(R.layout.appmark_image, null);
		}
		// The background is reset first because a recycled view may still carry a selection
		// highlight.
		convertView.setBackgroundResource(R.drawable.appmark_bg);
		if (selections.get(position) != null) {
			convertView.setBackgroundResource(R.drawable.appmark_selection_bg);
		}

		
		AuthCard card = getItem(position);
		if (card == null) {
			return convertView;
		}

		// setFavState reads this tag, so the tag must be set before that call.
		convertView.setTag(card);
		
		AppmarkGridView view = (AppmarkGridView) parent;
		setFavState(convertView, view.isEdit(), page);
		
		String name = "Unknown";
		ImageView iv = (ImageView) convertView.findViewById(R.id.imageView1);
		iv.getLayoutParams().height = iconSize;
		if (card.getIcons().size() > 0) {
			iv.setImageBitmap(card.getIcons().get(0).getBitmap());
			name = card.getIcons().get(0).getDisplayName();
		}

		TextView tv = (TextView) convertView.findViewById(R.id.textView1);
		tv.setText(name);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setTextColor(textColor);
		return convertView;
	}
	/**
	 * The favourite icon is tinted blue and hidden on any specific page. On page 0, a card whose
	 * page is 0 gets a gray tint and appears only in edit mode.
	 */
	public static void setFavState( View convertView, boolean edit, int page) {

		AuthCard card = (AuthCard) convertView.getTag();

		ImageView iv2 = (ImageView) convertView.findViewById(R.id.favImageView);
		iv2.setColorFilter(null);
		iv2.setColorFilter(Color.parseColor("#FF0088CE"), PorterDuff.Mode.MULTIPLY);
		iv2.setVisibility(View.VISIBLE);
		if (page > 0) {
			iv2.setVisibility(View.GONE);
		}
		if (page == 0) {
			if (card.getPage() == 0) {
				iv2.setColorFilter(null);
				iv2.setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.MULTIPLY);
				if (!edit) {
					iv2.setVisibility(View.GONE);
				}
			}
		}
		
	}

	public void setFilter(String cardFilter) {
		this.cardFilter = cardFilter;
	}

	/**
	 * This method does not call notifyDataSetChanged, so highlights stay until the next refresh.
	 */
	public void clearSelection() {
		if (selections == null) {
			return;
		}
		selections.clear();
	}
	
	/**
	 * Each change triggers a full recount through notifyDataSetChanged.
	 */
	public void setNewSelection(int position, boolean value) {
		if (selections == null) {
			selections = new HashMap<>();
		}
		selections.put(position, value);
		notifyDataSetChanged();
	}
	public void removeSelection(int position) {
		if(selections == null){ selections = new HashMap<>(); }
		selections.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				cardFilterList = null;
		           // An empty result (count 0) still replaces the list, so nothing is shown,
		           // whereas null results from an empty constraint restore the full list.
		           if (results != null && results.count >= 0) {
		        	   cardFilterList = (List<AuthCard>) results.values;
		           }
	               AppmarkAdapter.this.notifyDataSetChanged();
				
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				
				if (TextUtils.isEmpty(constraint)) {
                    return null;
                }
				
				FilterResults filterResults = new FilterResults();
				List<AuthCard> cardList= new ArrayList<AuthCard>();
				for (AuthCard card : Data.getData().getCurrentAccount().getCards().getCards()) {
					if(page == 0 || page == card.getPage()){
						// A card without icons has no name and never matches.
						String cardName = card.getIcons().isEmpty() ? null : card.getIcons().get(0).getDisplayName();
						// A match is either a case-sensitive match or a match against the
						// lowercased name; for example, the constraint "mail" matches the name
						// "Mail", but "MAIL" does not.
						if(constraint != null && cardName != null && (cardName.contains(constraint) || cardName.toLowerCase().contains(constraint)) ){
							cardList.add(card);
						}
					}
				}

				filterResults.count = cardList.size();
				filterResults.values = cardList;	
				Log.e("VALUES", filterResults.values.toString());
				return filterResults;
			}
		};
		
		return filter;
	}

}
