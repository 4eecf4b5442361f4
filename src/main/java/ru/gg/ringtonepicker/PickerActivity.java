package ru.gg.ringtonepicker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import ru.gg.ringtonepicker.dialog.ProgressDialogFragment;
import ru.gg.ringtonepicker.path.CrashReporter;
import ru.gg.ringtonepicker.path.MediaPlayerHelper;

/**
 * Lists the device's ringtones, notifications, alarms and music, previews the tapped one and
 * returns the chosen URI string under ARG_RINGTONE_URI.
 */
public class PickerActivity extends AppCompatActivity {

    /** Current sound in, chosen sound out (a URI string, may be null). */
    public static final String ARG_RINGTONE_URI = "ARG_RINGTONE_URI";
    /** Ad unit; given only while ads are not removed. */
    public static final String ARG_ADMOB_UNIT_ID = "ARG_ADMOB_UNIT_ID";

    private static final int REQUEST_BROWSE = 1;

    private final List<Ringtone> ringtones = new ArrayList<Ringtone>();
    private ArrayAdapter<Ringtone> adapter;
    private ListView listView;
    private String selectedUri;
    private MediaPlayer player;
    private AdView adView;
    private Disposable loading;
    private Disposable scanning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        selectedUri = getIntent().getStringExtra(ARG_RINGTONE_URI);

        adapter = new ArrayAdapter<Ringtone>(this, android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, ringtones) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                return view;
            }
        };
        listView = (ListView) findViewById(R.id.picker_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedUri = ringtones.get(position).getUri();
                play(selectedUri);
            }
        });

        findViewById(R.id.picker_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(selectedUri);
            }
        });
        findViewById(R.id.picker_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayer();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.picker_browse_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browse();
            }
        });

        String adUnitId = getIntent().getStringExtra(ARG_ADMOB_UNIT_ID);
        if (adUnitId != null) {
            adView = new AdView(this);
            adView.setAdUnitId(adUnitId);
            ((ViewGroup) findViewById(R.id.ads_container)).addView(adView);
        }

        // A restored activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            ProgressDialogFragment.Companion.show(this);
            // Lets dismiss find the dialog even if loading ends at once.
            getSupportFragmentManager().executePendingTransactions();
        }
        load();
    }

    private void load() {
        RingtoneLoader loader = new RingtoneLoader(getApplicationContext());
        final List<Ringtone> loaded = new ArrayList<Ringtone>();
        loading = Observable.concat(loader.getRingtoneObservable(), loader.getNotificationObservable(),
                loader.getAlarmObservable(), loader.getAllObservable())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<List<Ringtone>>() {
                    @Override
                    public void accept(List<Ringtone> list) {
                        loaded.addAll(list);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        CrashReporter.INSTANCE.reportError(e);
                        showLoaded(loaded);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        showLoaded(loaded);
                    }
                });
    }

    private void showLoaded(final List<Ringtone> loaded) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                ringtones.clear();
                ringtones.addAll(loaded);
                adapter.notifyDataSetChanged();
                // Marks the current sound.
                for (int i = 0; i < ringtones.size(); i++) {
                    if (TextUtils.equals(ringtones.get(i).getUri(), selectedUri)) {
                        listView.setItemChecked(i, true);
                        listView.setSelection(i);
                        break;
                    }
                }
                ProgressDialogFragment.Companion.dismiss(PickerActivity.this);
            }
        });
    }

    private void play(String uri) {
        stopPlayer();
        player = new MediaPlayer();
        MediaPlayerHelper.setSource(player, this, uri);
        MediaPlayerHelper.prepareSafely(player);
        try {
            player.start();
        } catch (Exception e) {
            CrashReporter.INSTANCE.reportError(e);
        }
    }

    private void stopPlayer() {
        if (player != null) {
            MediaPlayerHelper.stopSafely(player);
            player.release();
            player = null;
        }
    }

    private void browse() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_BROWSE);
        } catch (ActivityNotFoundException e) {
            CrashReporter.INSTANCE.reportError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_BROWSE || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        // The file goes into the media store; its media URI is the answer.
        scanning = new MediaScanner(getApplicationContext()).scanFile(data.getData())
                .subscribe(new Consumer<Uri>() {
                    @Override
                    public void accept(final Uri mediaUri) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishWith(mediaUri.toString());
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        CrashReporter.INSTANCE.reportError(e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PickerActivity.this, R.string.picker_error_scan,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }

    private void finishWith(String uri) {
        stopPlayer();
        Intent result = new Intent();
        result.putExtra(ARG_RINGTONE_URI, uri);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        stopPlayer();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (loading != null) {
            loading.dispose();
        }
        if (scanning != null) {
            scanning.dispose();
        }
        if (adView != null) {
            adView.destroy();
        }
        stopPlayer();
        super.onDestroy();
    }
}
