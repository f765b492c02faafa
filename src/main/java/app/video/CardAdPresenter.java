/*
 * Shows an image card in a black frame; its picture loads off the main thread after the view is
 * built. A click on the image goes through onViewClicked to the base class's clickCard. The close
 * control and the back key both go through close. startAd fires the card's view trackers and tells
 * the callback. close fires the close trackers and reports a close that is neither a back press
 * nor a completion.
 */
package app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ad.model.Ad;
import ad.model.AdCard;
import app.helper.StringUtils;
import assets.ImageResources;
import config.AdConfig;
import constants.VideoEvent;
import logging.Logger;
import network.AdNetworkInfo;

/**
 * Shows an image start or end card: its image, loaded from its url, with a close control. Showing
 * it fires its view trackers; a click fires its click trackers, opens its click-through and adds
 * its calendar event.
 */
public class CardAdPresenter extends BaseAdPresenter {
    private final boolean isStartCard;
    private final AdCallback callback;
    private final AdCard card;
    public ImageView imageView;
    public ImageButton closeButton;

    public CardAdPresenter(Context context, boolean isStartCard, AdCallback callback, Ad ad, AdNetworkInfo networkInfo, AdConfig config) {
        super(context, ad, networkInfo, config);
        this.isStartCard = isStartCard;
        this.callback = callback;
        // Card 1 is the start card and card 2 the end card. The card can be null, and the load,
        // click and tracker paths all allow that.
        this.card = ad.getCard(isStartCard ? 1 : 2);
    }

    @Override
    public View createView() {
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.BLACK);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        layout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        closeButton = new ImageButton(context);
        closeButton.setImageBitmap(ImageResources.getCloseButtonBitmap());
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setTag("tellalin_tag_card_close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        layout.addView(closeButton, new FrameLayout.LayoutParams(StringUtils.dpToPx(context, 40), StringUtils.dpToPx(context, 40), Gravity.TOP | Gravity.END));
        // Loading starts while the view is built, so the picture may arrive after the card is
        // already shown.
        loadImage();
        return layout;
    }

    private void loadImage() {
        final String url = card != null ? card.getUrl() : null;
        // A null or empty url leaves the image blank and makes no request.
        if (!StringUtils.isNotEmpty(url)) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        StringUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        // decodeStream returns null for data it cannot decode, which leaves the
                        // image view empty.
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        // Views may be touched only on the main thread, so the bitmap is handed
                        // over through a main-looper handler.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    } finally {
                        // The connection is released whether decoding worked or not. Any failure
                        // is logged and the card stays without a picture.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Logger.error("Could not load card image " + url, e);
                }
            }
        });
    }

    @Override
    public void startAd() {
        // The same view event fires for both the start card and the end card.
        fireCardTrackers(card, VideoEvent.VIDEO_EVENT_END_CARD_VIEW);
        callback.onAdStarted();
    }

    @Override
    public void onViewClicked(View v) {
        if (card == null) {
            return;
        }
        clickCard(card, card.getClickThrough());
    }

    public void close() {
        fireCardTrackers(card, VideoEvent.VIDEO_EVENT_CLOSE_LINEAR);
        // Both flags are false: closing a card never counts as a back press or as a completed ad.
        callback.onAdClosed(false, false);
    }

    public void resume(boolean fromCache) {
        onAdShown(fromCache);
    }

    @Override
    public void onBackPressed() {
        close();
    }
}
