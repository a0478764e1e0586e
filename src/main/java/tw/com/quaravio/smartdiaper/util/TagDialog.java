package tw.com.quaravio.smartdiaper.util;

import android.content.Context;

import java.util.ArrayList;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class TagDialog extends SweetAlertDialog {

    /**
     * Every constructed dialog is added here and stays listed until it is dismissed or a
     * cancelByTag call with a matching tag removes it.
     */
    static ArrayList<TagDialog> instances = new ArrayList<>();

    String tag = null;

    public TagDialog(Context context, int alertType, String tag) {
        super(context, alertType);
        this.tag = tag;

        instances.add(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        instances.remove(this);
    }

    public void cancelByTag()
    {
        // Walks backwards so that remove(i) never shifts an entry that is still to be visited.
        for (int i = instances.size() - 1; i >= 0; --i) {

            TagDialog d = instances.get(i);
            if(this.tag.toLowerCase().equals( d.tag.toLowerCase())) {
                d.cancel();

                // Remove the cancelled item from the ArrayList
                instances.remove(i);
            }
        }
    }
}
