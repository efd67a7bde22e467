package com.valnezo.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnezo.sdk.Valnezo;
import com.valnezo.sdk.constant.DTGender;
import com.valnezo.sdk.visible.DTOutcomeListener;
import com.valnezo.sdk.widget.DTEditText;
import com.valnezo.sdk.widget.DTImageView;

/**
 * What a chat app does with the SDK: configure it, tell it the user, take the GIFs it sends, show
 * a promoted image, attach the suggestion strip to the input box, and open the GIF popup.
 */
public class ExampleActivity extends Activity {
    static final String IMAGE_TEXT = "coffee";

    DTEditText input;
    Button gifButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API host comes from the valnezo.api.host setting, which the host points at the stand-in.
        Valnezo.configure(this, "example-app", "example-secret");
        Valnezo.setUserInfo("user-1", "Ada", DTGender.FEMALE, null, null, null, null);
        Valnezo.setSendImageListener(image ->
                System.out.println("sent GIF " + image.id + " " + image.url + " (" + image.width + "x" + image.height + ")"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);

        TextView title = new TextView(this);
        title.setText("Chat with Ada");
        title.setTextSize(20);
        root.addView(title);

        DTImageView image = new DTImageView(this);
        root.addView(image);
        // The suggestion strip shows in the room above the input row.
        root.addView(new TextView(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Valnezo.loadImageInto(IMAGE_TEXT, null, image, 240, 240, new DTOutcomeListener() {
            @Override
            public void onSuccess() {
                System.out.println("image for \"" + IMAGE_TEXT + "\" loaded");
            }

            @Override
            public void onFailure(int code, String reason) {
                System.out.println("image for \"" + IMAGE_TEXT + "\" failed: " + code + " " + reason);
            }
        });

        LinearLayout inputRow = new LinearLayout(this);
        input = new DTEditText(this);
        input.setHint("Message");
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        gifButton = new Button(this);
        gifButton.setText("GIF");
        gifButton.setOnClickListener(v -> Valnezo.showValnezoPopup(this));
        inputRow.addView(gifButton);
        root.addView(inputRow);

        setContentView(root);
        Valnezo.setupSearchPopupAboveView(inputRow, input);
    }
}
