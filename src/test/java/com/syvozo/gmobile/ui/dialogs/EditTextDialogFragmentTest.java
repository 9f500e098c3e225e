package com.syvozo.gmobile.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTextDialogFragmentTest {

    public static class Host extends AppCompatActivity implements EditTextDialogFragment.OnFieldChangedListener {
        String heard;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onFieldChanged(String originalValue, String value, String key) {
            heard = originalValue + ">" + value + ":" + key;
        }
    }

    public static class ListeningFragment extends Fragment implements EditTextDialogFragment.OnFieldChangedListener {
        String heard;

        @Override
        public void onFieldChanged(String originalValue, String value, String key) {
            heard = originalValue + ">" + value + ":" + key;
        }
    }

    private static void edit(Fragment parent, String value) {
        EditTextDialogFragment dialog = new EditTextDialogFragment();
        Bundle args = new Bundle();
        args.putString("value", "old");
        args.putString("key", "email");
        dialog.setArguments(args);
        dialog.show(parent.getChildFragmentManager(), "EditField");
        TestHost.answerEditDialog(parent.getChildFragmentManager(), value);
    }

    @Test
    public void okGoesToAListeningParentFragmentElseToTheActivity() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ListeningFragment listening = new ListeningFragment();
        Fragment plain = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(listening, "listening").add(plain, "plain").commitNow();

        edit(listening, "new");
        assertEquals("old>new:email", listening.heard);
        assertNull(host.heard);

        edit(plain, "other");
        assertEquals("old>other:email", host.heard);
    }
}
