/*
 * Stand-in for DiscreteScrollView's ScaleTransformer (com.yarolegovich.discretescrollview, which no
 * registry here serves): items shrink towards the minimum scale as they move away from the centre.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer {
    private float minScale = 0.8f;

    /** position: the item's distance from the centre in item widths, negative on the left. */
    public void transformItem(View item, float position) {
        float scale = 1f - (1f - minScale) * Math.min(1f, Math.abs(position));
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMinScale(float minScale) {
            transformer.minScale = minScale;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
