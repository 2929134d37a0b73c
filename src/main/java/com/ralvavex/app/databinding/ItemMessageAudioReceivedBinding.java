/*
 * Binds the six views of the item_message_audio_received layout, whose root is a LinearLayout,
 * including a WaveformView from the chat UI package. Callers inflate through either inflate
 * overload or pass an existing view to bind. Both paths end in bind, which resolves every id
 * before creating the instance. This binding has no tvDeliveryStatus field, unlike the sent audio
 * binding that follows.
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

public final class ItemMessageAudioReceivedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final LinearLayout bubbleAudioReceived;

  @NonNull
  public final SeekBar seekBarAudio;

  @NonNull
  public final TextView tvAudioDuration;

  @NonNull
  public final TextView tvTimestamp;

  @NonNull
  public final WaveformView waveformAudio;

  /**
   * Only bind calls this, so each field it stores has already been checked for null.
   */
  private ItemMessageAudioReceivedBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnPlayPause, @NonNull LinearLayout bubbleAudioReceived,
      @NonNull SeekBar seekBarAudio, @NonNull TextView tvAudioDuration,
      @NonNull TextView tvTimestamp, @NonNull WaveformView waveformAudio) {
    this.rootView = rootView;
    this.btnPlayPause = btnPlayPause;
    this.bubbleAudioReceived = bubbleAudioReceived;
    this.seekBarAudio = seekBarAudio;
    this.tvAudioDuration = tvAudioDuration;
    this.tvTimestamp = tvTimestamp;
    this.waveformAudio = waveformAudio;
  }

  /**
   * Returns the LinearLayout that was cast in bind, rather than a plain View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageAudioReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root receives no parent-derived layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageAudioReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view directly. The parent, if any, only shapes the layout
    // params, and attaching is the separate step below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_message_audio_received, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageAudioReceivedBinding bind(@NonNull View rootView) {
    // Keeps the id being searched for, which is what the error path reports after a break.
    int id;
    // Any null lookup leaves this labeled block early. The lookups run top to bottom, so if
    // seekBarAudio and waveformAudio are both absent, only seekBarAudio is named in the exception.
    missingId: {
      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.bubbleAudioReceived;
      LinearLayout bubbleAudioReceived = ViewBindings.findChildViewById(rootView, id);
      if (bubbleAudioReceived == null) {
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

      // Reached only after all six lookups succeed; it throws ClassCastException if the root is
      // not a LinearLayout.
      return new ItemMessageAudioReceivedBinding((LinearLayout) rootView, btnPlayPause,
          bubbleAudioReceived, seekBarAudio, tvAudioDuration, tvTimestamp, waveformAudio);
    }
    // The resource name, not the raw integer id, goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
