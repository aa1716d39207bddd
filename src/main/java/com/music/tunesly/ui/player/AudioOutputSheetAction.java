/*
 * Serves as a single no-argument callback type that, according to an integer fixed at
 * construction, writes one set value into a Compose MutableState or flips a Boolean held there.
 * The constructor binds the state and the case number, and each invoke() runs only that case and
 * returns Unit.INSTANCE, so one instance can be called repeatedly with the same effect. Because
 * the state is held untyped, callers must pair each case with a state of the matching type:
 * Boolean, OnboardingStep, String, or one that accepts null.
 */
package com.music.tunesly.ui.player;

import androidx.compose.runtime.MutableState;

import com.music.tunesly.ui.onboarding.OnboardingStep;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AudioOutputSheetAction implements Function0 {
    /**
     * Chooses the branch in invoke(); it never changes after construction.
     */
    public final int classId;
    /**
     * Raw type, so nothing checks that the values written here match what readers of this state
     * expect.
     */
    public final MutableState mutableState;

    public AudioOutputSheetAction(MutableState mutableState, int classId) {
        this.classId = classId;
        this.mutableState = mutableState;
    }

    @Override
    public final Object invoke() {
        // Every branch, including default, ends in Unit.INSTANCE, so the callback never returns
        // anything else.
        switch (this.classId) {
            case 0:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 1:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 2:
                MutableState mutableState = this.mutableState;
                // Flips the current value: true becomes false, and false becomes true. The state
                // must already hold a Boolean, because a null fails when unboxed and any other
                // type fails the cast.
                mutableState.setValue(Boolean.valueOf(!((Boolean) mutableState.getValue()).booleanValue()));
                return Unit.INSTANCE;
            case 3:
                MutableState mutableState2 = this.mutableState;
                mutableState2.setValue(Boolean.valueOf(!((Boolean) mutableState2.getValue()).booleanValue()));
                return Unit.INSTANCE;
            case 4:
                // Cases 4 to 6 each move the state to a fixed OnboardingStep, so the state must be
                // typed for that enum.
                this.mutableState.setValue(OnboardingStep.AUTH);
                return Unit.INSTANCE;
            case 5:
                this.mutableState.setValue(OnboardingStep.LANGUAGES);
                return Unit.INSTANCE;
            case 6:
                this.mutableState.setValue(OnboardingStep.ARTISTS);
                return Unit.INSTANCE;
            case 7:
                // Sets the state to an empty string rather than null.
                this.mutableState.setValue("");
                return Unit.INSTANCE;
            case 8:
                // Passes the state to a NowPlayingScreenKt helper with a fixed flag, true here and
                // false in case 9, instead of writing the state directly.
                NowPlayingScreenKt.setLyricsFullscreen(this.mutableState, true);
                return Unit.INSTANCE;
            case 9:
                NowPlayingScreenKt.setLyricsFullscreen(this.mutableState, false);
                return Unit.INSTANCE;
            case 10:
                this.mutableState.setValue(true);
                return Unit.INSTANCE;
            case 11:
                this.mutableState.setValue(true);
                return Unit.INSTANCE;
            case 12:
                NowPlayingScreenKt.setQueueShown(this.mutableState, false);
                return Unit.INSTANCE;
            case 13:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 14:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 15:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 16:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 17:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 18:
                this.mutableState.setValue(null);
                return Unit.INSTANCE;
            case 19:
                this.mutableState.setValue(true);
                return Unit.INSTANCE;
            case 20:
                this.mutableState.setValue(true);
                return Unit.INSTANCE;
            case 21:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 22:
                this.mutableState.setValue(true);
                return Unit.INSTANCE;
            case 23:
                this.mutableState.setValue(true);
                return Unit.INSTANCE;
            case 24:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 25:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 26:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 27:
                this.mutableState.setValue(false);
                return Unit.INSTANCE;
            case 28:
                this.mutableState.setValue(true);
                return Unit.INSTANCE;
            // Any classId not listed, including negative values and anything above 28, clears the
            // state to null, the same as case 18.
            default:
                this.mutableState.setValue(null);
                return Unit.INSTANCE;
        }
    }
}
