/*
 * Drives the history page of MainActivity against a fake media store. Two saved items are listed.
 * A change of use fails for the item the store lacks and succeeds for the one it has. A delete
 * clears that item's flags in the store and drops its row. Each row is built directly through the
 * adapter, so the text reflects the adapter's data whether or not the list has laid out its
 * children.
 */
package com.priberex.audiocustomizer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priberex.audiocustomizer.AppTestBase;
import com.priberex.audiocustomizer.R;
import com.priberex.audiocustomizer.data.MediaDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.gg.ringtonepicker.RingtonePickerTest;
import ru.gg.ringtonepicker.RingtonePickerTest.FakeMediaStore;

public class HistoryFragmentTest extends AppTestBase {

    /** The rows as shown: description and + or - for the ringtone, notification and alarm icons. */
    static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row every time, so no recycled
            // view carries over old icon visibility.
            View row = list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.findViewById(R.id.history_item_description_text)).getText());
            for (int id : new int[]{R.id.history_item_ringtone_image, R.id.history_item_notification_image, R.id.history_item_alarm_image})
                text.append(row.findViewById(id).getVisibility() == View.VISIBLE ? '+' : '-');
            text.append(';');
        }
        return text.toString();
    }

    /**
     * Taps a list row, picks an entry in the dialog that tap opens, and returns whatever alert
     * dialog is latest after the pick, which is the follow-up dialog for that option.
     */
    private static AlertDialog choose(ListView list, int position, int option) {
        shadowOf(list).performItemClick(position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listsItemsAndUpdatesOrDeletesThem() throws Exception {
        FakeMediaStore store = FakeMediaStore.register();
        MediaDatabase history = new MediaDatabase();
        // The failed update for Gone below shows that media 99 has no row in the fake store, while
        // media 7 does.
        history.saveItem("content://media/external/audio/media/7", "Memo", 5);
        history.saveItem("content://media/external/audio/media/99", "Gone", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = VolumeFragmentTest.page(activity, HistoryFragment.class).getView().findViewById(R.id.history_list);
        RingtonePickerTest.await(() -> list.getCount() > 0);
        // Memo was saved with 5 and shows the ringtone and alarm icons; Gone was saved with 1 and
        // shows only the ringtone icon. The number is therefore a bit mask in ringtone,
        // notification, alarm order: 5 is 1 plus 4.
        assertEquals("Memo+-+;Gone+--;", rows(list));

        // Option 0 opens the type chooser. Item 2 toggles alarm, and confirming tries to write it
        // to Gone's missing media row.
        AlertDialog types = choose(list, 1, 0);
        shadowOf(types).clickOnItem(2);
        types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the failed update post its error dialog before the message
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_add_media), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        types = choose(list, 0, 0);
        shadowOf(types).clickOnItem(1);
        types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RingtonePickerTest.await(() -> rows(list).startsWith("Memo+++"));
        assertEquals("Memo+++;Gone+--;", rows(list));
        // The reference to Memo's ContentValues is kept, so the delete check below sees later
        // changes made to the same object in the store.
        ContentValues memo = store.rows.get(6);
        assertEquals("1 1 1", memo.get("is_ringtone") + " " + memo.get("is_notification") + " " + memo.get("is_alarm"));

        // Option 1 asks for confirmation, and only the positive button deletes.
        AlertDialog confirm = choose(list, 0, 1);
        assertEquals(activity.getString(R.string.confirm_delete), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reload runs off the click, so await polls until the list is down to one row.
        RingtonePickerTest.await(() -> list.getCount() == 1);
        assertEquals("Gone+--;", rows(list));
        assertEquals("0 0 0", memo.get("is_ringtone") + " " + memo.get("is_notification") + " " + memo.get("is_alarm"));
    }
}
