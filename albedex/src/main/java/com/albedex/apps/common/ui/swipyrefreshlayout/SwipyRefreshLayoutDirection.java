/*
 * Names the edges a swipe refresh layout can be pulled from, and maps stored integer codes back to
 * those edges.
 */
package com.albedex.apps.common.ui.swipyrefreshlayout;

public enum SwipyRefreshLayoutDirection {
        TOP(0x0), BOTTOM(0x1), BOTH(0x2);

        private int mValue;

        SwipyRefreshLayoutDirection(int value) {
            mValue = value;
        }

        public static SwipyRefreshLayoutDirection getFromInt(int value) {
            for (SwipyRefreshLayoutDirection direction : values()) {
                if (direction.mValue == value) {
                    return direction;
                }
            }
            // Unknown codes fall back to BOTH, so getFromInt(5) returns BOTH.
            return BOTH;
        }
    }
