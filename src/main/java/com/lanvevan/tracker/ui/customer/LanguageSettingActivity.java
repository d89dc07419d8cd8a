package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.CheckOptionAdapter;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.WelcomeActivity;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's language: the phone's, or one of the languages the app's resources hold (as
 * xml/locales_config lists them). The choice is the app's locale setting (AppCompatDelegate,
 * kept by Android, or by AppCompat before Android 13); the app then starts again from the
 * welcome screen, as after a map theme change, so every screen shows the new language.
 */
public class LanguageSettingActivity extends BaseActivity {
    private static final String TAG = "LanguageSetting";

    /** The language tags of the rows; "" (the first row) is the phone's language. */
    private final List<String> mTags = new ArrayList<>();
    private final List<String> mNames = new ArrayList<>();
    private CheckOptionAdapter adapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_language);
        mTags.add("");
        mNames.add(getStrByResId(R.string.languageSystem));
        for (String tag : readAppLanguages()) {
            Locale locale = Locale.forLanguageTag(tag);
            String name = locale.getDisplayName(locale);
            mTags.add(tag);
            mNames.add(name.isEmpty() ? tag : name.substring(0, 1).toUpperCase(locale) + name.substring(1));
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.language));
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter = new CheckOptionAdapter(mNames, this));
        adapter.setSingleChecked(getCurrentPosition());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isChecked(position)) {
                    finish();
                    return;
                }
                adapter.setSingleChecked(position);
                AppCompatDelegate.setApplicationLocales(position == 0 ? LocaleListCompat.getEmptyLocaleList()
                        : LocaleListCompat.forLanguageTags(mTags.get(position)));
                restartApp();
            }
        });
    }

    /**
     * The row of the app's locale: the phone's language when none is set or it is not listed.
     */
    private int getCurrentPosition() {
        LocaleListCompat current = AppCompatDelegate.getApplicationLocales();
        if (current.isEmpty()) {
            return 0;
        }
        Locale locale = current.get(0);
        for (int i = 1; i < mTags.size(); i++) {
            Locale listed = Locale.forLanguageTag(mTags.get(i));
            if (listed.equals(locale) || listed.getCountry().isEmpty() && listed.getLanguage().equals(locale.getLanguage())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The android:name of each locale in xml/locales_config.
     */
    private List<String> readAppLanguages() {
        List<String> tags = new ArrayList<>();
        try (XmlResourceParser parser = getResources().getXml(R.xml.locales_config)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "locale".equals(parser.getName())) {
                    String tag = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                    if (tag != null && !tag.isEmpty()) {
                        tags.add(tag);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "locales_config", e);
        }
        return tags;
    }

    /**
     * Starts the app again from the welcome screen in a new task, as a map theme change does.
     */
    private void restartApp() {
        finish();
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
