/*
 * A fixed pair of constants that carries no logic of its own.
 */
package com.bramerel.collage.musically.grid.cut;

/**
 * The brush panel's two modes, as BrushPanelListener.onTabChanged reports them.
 */
public enum TabType {
    ERASE, RESTORE
}
