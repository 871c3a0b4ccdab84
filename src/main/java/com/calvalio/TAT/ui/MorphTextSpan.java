/*
 * Scales text size by a progress-driven factor for both measurement and drawing, growing from zero
 * when expanding and shrinking to zero otherwise.
 */
package com.calvalio.TAT.ui;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.UpdateAppearance;

class MorphTextSpan extends MetricAffectingSpan implements UpdateAppearance {
  final MorphTextView view;
  private float scale;
  private boolean expanding;

  public MorphTextSpan(MorphTextView view, boolean expanding) {
    this.view = view;
    this.expanding = expanding;
  }

  public void setProgress(float progress) {
    // Progress 0.25 gives scale 0.25 when expanding and 0.75 when shrinking.
    scale = expanding ? progress : 1f - progress;
  }

  @Override
  public void updateDrawState(TextPaint tp) {
    tp.setTextSize(tp.getTextSize() * scale);
  }

  @Override
  public void updateMeasureState(TextPaint tp) {
    tp.setTextSize(tp.getTextSize() * scale);
  }
}
