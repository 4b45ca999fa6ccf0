package com.synotro.parleylib.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotro.parleylib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import chatservice.ChatServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example: the stub chat server on 127.0.0.1 and ExampleActivity under Robolectric (its
 * host here). Prints the rows the chat screen shows and writes a screenshot to
 * target/example-chat.png. Run with: mvn -q test -Dtest=RunExample (see the README)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {

    @Test
    public void run() throws Exception {
        ChatServer server = new ChatServer(ExampleActivity.APP_SECRET);
        server.start();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_BASE_URL, server.getBaseUrl());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

        RecyclerView recyclerView = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            recyclerView = activity.findViewById(R.id.fragment_chat_recycler_view);
            if (recyclerView != null && recyclerView.getAdapter().getItemCount() > 1) {
                break;
            }
        }
        if (recyclerView == null || recyclerView.getAdapter().getItemCount() <= 1) {
            throw new AssertionError("The chat screen showed no history");
        }

        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());

        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            recyclerView.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            System.out.println(holder.getClass().getSimpleName().replace("ChatMessage", "").replace("ViewHolder", "")
                    + ": " + texts(holder.itemView));
        }
        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/example-chat.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());

        server.stop();
    }

    /** The visible texts in a row, joined with " | ". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    texts.append(texts.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return texts.toString();
    }
}
