package com.zenvavio.workspace.ui;

import com.zenvavio.workspace.controlcenter.ControlLayout;

/**
 * LockView's second panel listener: once the panel settles open, the play button shows whether
 * music is playing.
 */
final class LockView$3 implements ControlLayout.SlideListener {

    private final LockView owner;

    LockView$3(LockView owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(ControlLayout.SlideState state) {
        if (state == ControlLayout.SlideState.EXPANDED && owner.musicPlayButton != null) {
            owner.musicPlayButton.setChecked(owner.audioManager.isMusicActive());
        }
    }

    @Override
    public void onSlide(float offset) {
    }
}
