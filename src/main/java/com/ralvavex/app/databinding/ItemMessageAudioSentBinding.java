/*
 * Binds the seven views of the item_message_audio_sent layout, whose root is a LinearLayout. It
 * matches the received audio binding, except that it also requires tvDeliveryStatus and looks up
 * the bubble as bubbleAudioSent. The inflate overloads create the view tree and delegate to bind.
 * Only bind constructs instances, after checking every id in a fixed order.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.ralvavex.app.ui.chat.WaveformView;

public final class ItemMessageAudioSentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final LinearLayout bubbleAudioSent;

  @NonNull
  public final SeekBar seekBarAudio;

  @NonNull
  public final TextView tvAudioDuration;

  @NonNull
  public final TextView tvDeliveryStatus;

  @NonNull
  public final TextView tvTimestamp;

  @NonNull
  public final WaveformView waveformAudio;

  /**
   * Private, so an instance exists only when bind has found all seven views.
   */
  private ItemMessageAudioSentBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnPlayPause, @NonNull LinearLayout bubbleAudioSent,
      @NonNull SeekBar seekBarAudio, @NonNull TextView tvAudioDuration,
      @NonNull TextView tvDeliveryStatus, @NonNull TextView tvTimestamp,
      @NonNull WaveformView waveformAudio) {
    this.rootView = rootView;
    this.btnPlayPause = btnPlayPause;
    this.bubbleAudioSent = bubbleAudioSent;
    this.seekBarAudio = seekBarAudio;
    this.tvAudioDuration = tvAudioDuration;
    this.tvDeliveryStatus = tvDeliveryStatus;
    this.tvTimestamp = tvTimestamp;
    this.waveformAudio = waveformAudio;
  }

  /**
   * A covariant override, so callers get the LinearLayout root without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageAudioSentBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageAudioSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false keeps the inflater from adding the view itself; the parent, if
    // given, is used for layout params only.
    View root = inflater.inflate(R.layout.item_message_audio_sent, parent, false);
    // Attaches only on request; a null parent with attachToParent true fails in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageAudioSentBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so a break leaves it pointing at the view that was missing.
    int id;
    // A null from any lookup exits the block straight to the throw. For example, a layout lacking
    // tvDeliveryStatus passes the first four lookups and breaks at the fifth with id set to
    // R.id.tvDeliveryStatus, so the exception names that view.
    missingId: {
      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.bubbleAudioSent;
      LinearLayout bubbleAudioSent = ViewBindings.findChildViewById(rootView, id);
      if (bubbleAudioSent == null) {
        break missingId;
      }

      id = R.id.seekBarAudio;
      SeekBar seekBarAudio = ViewBindings.findChildViewById(rootView, id);
      if (seekBarAudio == null) {
        break missingId;
      }

      id = R.id.tvAudioDuration;
      TextView tvAudioDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioDuration == null) {
        break missingId;
      }

      id = R.id.tvDeliveryStatus;
      TextView tvDeliveryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeliveryStatus == null) {
        break missingId;
      }

      id = R.id.tvTimestamp;
      TextView tvTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      id = R.id.waveformAudio;
      WaveformView waveformAudio = ViewBindings.findChildViewById(rootView, id);
      if (waveformAudio == null) {
        break missingId;
      }

      // The root cast runs last, after all seven children are confirmed present, and throws
      // ClassCastException for a non-LinearLayout root.
      return new ItemMessageAudioSentBinding((LinearLayout) rootView, btnPlayPause, bubbleAudioSent,
          seekBarAudio, tvAudioDuration, tvDeliveryStatus, tvTimestamp, waveformAudio);
    }
    // Converts the stored id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
