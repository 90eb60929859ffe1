package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the image at filePath: an http(s) address is downloaded off the UI thread, anything else
 * (a path, file: or content: Uri) is shown directly.
 */
public class AttachmentDialog extends Dialog {
    public String filePath;
    public ImageView imageView;

    public AttachmentDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        setContentView(imageView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final String path = filePath;
        if (!path.startsWith("http")) {
            imageView.setImageURI(Uri.parse(path));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(path).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Bitmap image = bitmap;
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(image);
                    }
                });
            }
        }).start();
    }
}
