/*
 * Adapts the device's accounts of the app's OAuth type to a ListView. It re-queries AccountManager
 * on every notifyDataSetChanged and whenever AccountManager reports an account change. Each row
 * shows the account name, a highlight when its position is in the selection map, and a tinted
 * check mark on the account stored as last in Data. The owner must call onDestroy to detach the
 * AccountManager listener.
 */
package com.raltarex.mobileaccessforandroid.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.model.Data;

import java.util.HashMap;
import java.util.Map;

public class AccountsAdapter extends BaseAdapter implements OnAccountsUpdateListener {
    
    public static final String TAG = "AccountsAdapter";
    
    /**
     * Keyed by list position; a row is highlighted whenever its position has any entry.
     */
    private Map<Integer, Boolean> selections;

    private LayoutInflater inflator;
    Account[] accounts = new Account[] {};
    Context context;
    AccountManager aMgr;
    
    /**
     * Starts at 0, so the list stays empty until notifyDataSetChanged first runs.
     */
    private int count;

    public AccountsAdapter(Context context) {
        this.context = context;
        inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        aMgr = AccountManager.get(context);
        // A null handler delivers updates on the main thread. False skips an immediate callback
        // with the current accounts.
        aMgr.addOnAccountsUpdatedListener(this, null, false);
        if( null == selections ) {
        	selections = new HashMap<Integer, Boolean>();
        }
    }

    public void onDestroy() {
        aMgr.removeOnAccountsUpdatedListener(this);
    }

    @Override
    public int getCount() {
    	return count;    	
    }
    
    

    @Override
	public void notifyDataSetChanged() {
		// Each call replaces the array with a fresh query, so positions index the latest array and
		// count matches its length.
		accounts = aMgr.getAccountsByType("com.raltarex.mobileaccess.oauth");
		count = 0;
		for (Account acc : accounts ) {
				count++;
		}
		Log.d(TAG, "total accounts: "+count);
		super.notifyDataSetChanged();
	}



	@Override
    public Account getItem(int position) {
        return accounts[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is derived from the hash of the account name, so an account keeps the same id
        // across refreshes.
        return getItem(position).name.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Account item = getItem(position);
    
        if(convertView == null) {
            convertView = inflator.inflate(R.layout.account_row, null);            
        }
        
        // Reset first, because recycled row views keep the previous row's background and check
        // mark.
        convertView.setBackgroundResource(R.color.transparent);
        if (selections.get(position) != null) {
        	convertView.setBackgroundResource(R.drawable.appmark_selection_bg);
        }
        
        ImageView checkView = (ImageView) convertView.findViewById(R.id.imageView2);
        checkView.setVisibility(View.INVISIBLE);
        
        if( Data.getData().getLastAccount().equals(item.name)) {
        	checkView.setVisibility(View.VISIBLE);
        	checkView.setColorFilter(null);
        	checkView.setColorFilter(Color.parseColor("#FF0088CE"), PorterDuff.Mode.SRC_ATOP);      
        }
        
        TextView v = (TextView) convertView.findViewById(R.id.line_a);
        
        v.setText(item.name);
        convertView.setPadding(10, 10, 10, 10);
        return convertView;
        
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        // The array passed in covers all account types, so it is ignored and the type-filtered
        // query runs again.
        notifyDataSetChanged();
    }

	public void clearSelection() {
	    if (selections == null) {
	      return;
	    }
	    selections.clear();
	  }
	 
	  public void setNewSelection(int position, boolean value) {
		  if (selections == null) {
			  selections = new HashMap<Integer, Boolean>();			  
		  }
	    selections.put(position, value);
	    // Each change triggers a full re-query so the highlight redraws.
	    notifyDataSetChanged();
	  }
	 
	  public void removeSelection(int position) {
		  if (selections == null) {
			  selections = new HashMap<Integer, Boolean>();	
		  }
	    selections.remove(position);
	    notifyDataSetChanged();
	  }


}
