/*
 * Stand-in for the phone's launcher: starts the app under Robolectric as its host does. The
 * application comes from the manifest; the stand-in providers are registered and filled from
 * stubs/seed.txt; the SMS role and permissions are granted as on a set-up phone; then the activity
 * that the app's config names as its main one is launched. It prints what the screen shows and
 * saves a picture of it as target/start.png. Run: see README.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.ixsarix.wearmsg.R;
import ru.ixsarix.wearmsg.common.AppContainer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get("stubs/seed.txt"))) {
            String[] f = line.split("\\|");
            ContentValues v = new ContentValues();
            if (f[0].equals("contact")) {
                v.put(Phone.DISPLAY_NAME, f[1]);
                v.put(Phone.NUMBER, f[2]);
                app.getContentResolver().insert(Phone.CONTENT_URI, v);
            } else if (f[0].equals("sms")) {
                v.put(Telephony.Sms.ADDRESS, f[1]);
                v.put(Telephony.Sms.TYPE, f[2].equals("sent") ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_INBOX);
                v.put(Telephony.Sms.READ, f[3].equals("read") ? 1 : 0);
                v.put(Telephony.Sms.DATE, now - Long.parseLong(f[4]) * 60_000L);
                v.put(Telephony.Sms.BODY, f[5]);
                app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, v);
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS);
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);

        Class<? extends Activity> main = AppContainer.config.getMainActivity().asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main).setup().get();
        // On a phone the main looper runs on its own, but under Robolectric's paused looper the
        // tasks the activity has posted run only when the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The screen is measured and laid out at a fixed 480 by 800 pixels, where a real phone's
        // window takes the display's size; the saved picture uses the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("subtitle: " + ((AppCompatActivity) activity).getSupportActionBar().getSubtitle());
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("chat: " + text(row, R.id.title) + " | " + text(row, R.id.subtitle) + " | "
                    + text(row, R.id.time) + " | " + text(row, R.id.badge));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
