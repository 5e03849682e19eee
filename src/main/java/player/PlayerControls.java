/*
 * Builds and drives the player's overlay. A fading controls layer holds the top bar, the centre
 * play and skip row, and the bottom seek and action rows; the spinner, message bubble and lock
 * button sit outside that layer, so they stay visible when it fades. Clicks reach the host through
 * listener objects whose kind number identifies the button. The host pushes state in through
 * updateProgress, updatePlayState and showMessage, while setControlsVisible and setLocked switch
 * between shown, hidden and locked modes and cancel the host's matching handler callbacks.
 */
package player;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import app.core.SettingsOpener;
import space.ralrolio.tv.MainActivity;
import space.ralrolio.tv.R;

public final class PlayerControls extends FrameLayout {
    public final ImageButton playPauseButton;
    public final TextView positionView, durationView, liveBadge;
    public final SeekBar seekBar;
    public final TextView titleView, speedButton;
    public final ImageButton pipButton;
    public final ImageButton nextButton;
    public final ProgressBar loadingSpinner;
    public final TextView messageView, subtitleView;
    public final FrameLayout backButton, forwardButton;
    public final ImageButton lockButton;

    public final FrameLayout controlsLayer;
    public final LinearLayout topBar, bottomBar;
    public final LinearLayout progressRow;

    /**
     * Step size in seconds for the skip buttons; it is also printed on them and used in their
     * descriptions.
     */
    public final int seekSeconds;
    /**
     * Locking overrides visibility: while locked is set, controlsVisible stays false whatever
     * setControlsVisible is asked to do.
     */
    public boolean locked, controlsVisible = true;
    /**
     * Set while the user drags the seek bar; updateProgress then leaves the thumb and position
     * text alone, and the delayed auto-hide is skipped.
     */
    public boolean scrubbing;
    public boolean seekPending;
    /**
     * Last positive total length in milliseconds that updateProgress applied; it stays zero until
     * one arrives.
     */
    public long duration;
    public final DelayedAction commitSeekTask = new DelayedAction(this, 0);
    public final DelayedAction hideMessageTask = new DelayedAction(this, 1);
    public final PlayerHost host;

    /**
     * Formats milliseconds as m:ss or h:mm:ss and drops fractional seconds. For example, 3,725,000
     * ms is 3725 s, so h=1, m=2, s=5 gives "1:02:05", while 65,000 ms gives "1:05". Negative input
     * clamps to "0:00".
     */
    public static String formatTime(long ms) {
        long total = Math.max(0, ms / 1000);
        long h = total / 3600, m = (total % 3600) / 60, s = total % 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * Rounded highlight for focusable controls: a translucent fill with an amber outline when
     * focused, a lighter fill when pressed, and an empty drawable otherwise.
     */
    public static StateListDrawable createFocusBackground(int radiusPx) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0x40FFFFFF);
        focused.setCornerRadius(radiusPx);
        // The stroke scales with the radius but never drops below 2 px; a 66 px radius gives 66/12
        // = 5 px.
        focused.setStroke(Math.max(2, radiusPx / 12), 0xFFF5A524);
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(0x33FFFFFF);
        pressed.setCornerRadius(radiusPx);
        // StateListDrawable uses the first matching entry, so focused is checked before pressed,
        // and the empty catch-all set must stay last or it would match every state.
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, new GradientDrawable());
        return states;
    }

    /**
     * Shows a rate with a × sign and no needless digits: 1.0 gives "1×", 1.5 formats as "1.50" and
     * becomes "1.5×", and 0.75 stays "0.75×". Any value that would print as N.00 lies within 0.005
     * of an integer and takes the first branch, so stripping zeros never leaves a bare dot.
     */
    public static String formatSpeed(float v) {
        if (Math.abs(v - Math.round(v)) < 0.01f) return Math.round(v) + "×";
        return String.format(Locale.US, "%.2f", v).replaceAll("0+$", "") + "×";
    }

    /**
     * Builds the whole view tree up front; every view field is final, so later code only changes
     * visibility, text, progress and focus.
     */
    public PlayerControls(MainActivity context, int seekSeconds, VideoPlayerView host) {
        super(context);
        this.host = host;
        this.seekSeconds = seekSeconds;
        controlsLayer = new FrameLayout(context);
        // Children of the layer may take focus while it is shown; setControlsVisible switches this
        // to blocking when the layer hides.
        controlsLayer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        addView(controlsLayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Dark gradients behind the top and bottom bars keep the white text readable over bright
        // video.
        View top = new View(context);
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xCC000000, 0x00000000}));
        controlsLayer.addView(top,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(110), Gravity.TOP));
        View bottom = new View(context);
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xDD000000, 0x00000000}));
        controlsLayer.addView(bottom,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(170), Gravity.BOTTOM));

        topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(12), dp(10), dp(12), 0);
        controlsLayer.addView(topBar,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        ImageButton close = createIconButton(R.drawable.ic_player_close, 44, "Close player");
        // Each PlayerMenuClickListener gets the host and a kind number; that number is what tells
        // the host which button fired.
        close.setOnClickListener(new PlayerMenuClickListener(host, 4));
        topBar.addView(close);

        LinearLayout titleColumn = new LinearLayout(context);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        titleColumn.setPadding(dp(10), 0, dp(10), 0);
        titleView = createTextView(17, true);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView = createTextView(13, false);
        subtitleView.setTextColor(0xCCFFFFFF);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        titleColumn.addView(titleView);
        titleColumn.addView(subtitleView);
        topBar.addView(titleColumn,
                new LinearLayout.LayoutParams(0, -2, 1f));

        pipButton = createIconButton(R.drawable.ic_player_pip, 44, "Picture in picture");
        pipButton.setOnClickListener(new PlayerMenuClickListener(host, 0));
        // Starts hidden and stays so until something else makes it visible.
        pipButton.setVisibility(GONE);
        topBar.addView(pipButton);

        ImageButton lockControls = createIconButton(R.drawable.ic_player_lock_open, 44,
                "Lock the controls");
        // The same listener class also serves lockButton, with kind 0; the kind number tells the
        // two apart.
        lockControls.setOnClickListener(new ControlsVisibilityClickListener(this, 1));
        topBar.addView(lockControls);

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.HORIZONTAL);
        center.setGravity(Gravity.CENTER);
        controlsLayer.addView(center,
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        backButton = createSkipButton(R.drawable.ic_player_replay,
                "Back " + seekSeconds + " seconds");
        // Back and forward share one listener class, told apart by kinds 0 and 1, and both receive
        // this view and the host.
        backButton.setOnClickListener(new SeekStepClickListener(this, host, 0));
        center.addView(backButton);
        playPauseButton = createIconButton(R.drawable.ic_player_pause, 76, "Pause");
        playPauseButton.setOnClickListener(new PlayerMenuClickListener(host, 1));
        // The play button gets its own 76 dp params with side margins, which replace the ones
        // createIconButton set and space it from the skip buttons.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(76), dp(76));
        pp.setMargins(dp(28), 0, dp(28), 0);
        center.addView(playPauseButton, pp);
        forwardButton = createSkipButton(R.drawable.ic_player_forward,
                "Forward " + seekSeconds + " seconds");
        forwardButton.setOnClickListener(new SeekStepClickListener(this, host, 1));
        center.addView(forwardButton);

        bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setPadding(dp(16), 0, dp(16), dp(10));
        controlsLayer.addView(bottomBar,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        progressRow = new LinearLayout(context);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.addView(progressRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        positionView = createTextView(13, true);
        positionView.setText(formatTime(0));
        progressRow.addView(positionView);

        seekBar = new SeekBar(context);
        // The maximum starts at 0, and updateProgress later sets it to the duration in whole
        // seconds, so both progress and max count seconds, not milliseconds.
        seekBar.setMax(0);
        int seekPad = dp(16);
        seekBar.setPadding(seekPad, dp(14), seekPad, dp(14));
        seekBar.setMinimumHeight(dp(46));
        seekBar.setProgressTintList(ColorStateList.valueOf(0xFFF5A524));
        seekBar.setThumbTintList(ColorStateList.valueOf(0xFFF5A524));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x66FFFFFF));
        seekBar.setSecondaryProgressTintList(ColorStateList.valueOf(0x99FFFFFF));

        seekBar.setContentDescription("Playback position");
        // Drag, key and focus listeners each receive this view; seek bar input flows through them
        // rather than through the click listeners.
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this, host));
        seekBar.setOnKeyListener(new SeekKeyListener(this, host));
        seekBar.setOnFocusChangeListener(new HideOnFocusLostListener(this));
        progressRow.addView(seekBar, new LinearLayout.LayoutParams(0, -2, 1f));

        durationView = createTextView(13, true);
        durationView.setText(formatTime(0));
        progressRow.addView(durationView);

        liveBadge = createTextView(12, true);
        liveBadge.setText("LIVE");
        liveBadge.setPadding(dp(8), dp(3), dp(8), dp(3));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(0xFFE5484D);
        badgeBg.setCornerRadius(dp(4));
        liveBadge.setBackground(badgeBg);
        // Starts hidden; it sits first in the action row, and the weighted spacer after it pushes
        // the buttons to the end.
        liveBadge.setVisibility(GONE);

        LinearLayout actionRow = new LinearLayout(context);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        bottomBar.addView(actionRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        actionRow.addView(liveBadge);

        // A zero-width view with weight 1 takes the leftover width, so the buttons that follow
        // line up at the end of the row.
        View spacer = new View(context);
        actionRow.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

        ImageButton audio = createIconButton(R.drawable.ic_player_audio, 44, "Audio track");
        audio.setOnClickListener(new PlayerMenuClickListener(host, 2));
        actionRow.addView(audio);

        ImageButton subtitles = createIconButton(R.drawable.ic_player_subtitles, 44, "Subtitles");
        subtitles.setOnClickListener(new PlayerMenuClickListener(host, 3));
        actionRow.addView(subtitles);

        speedButton = createTextView(14, true);
        speedButton.setText("1×");
        speedButton.setGravity(Gravity.CENTER);
        speedButton.setMinWidth(dp(52));
        speedButton.setMinHeight(dp(44));
        speedButton.setFocusable(true);
        speedButton.setClickable(true);
        speedButton.setBackground(createFocusBackground(dp(22)));
        speedButton.setContentDescription("Playback speed");
        speedButton.setOnClickListener(new PlayerMenuClickListener(host, 5));
        actionRow.addView(speedButton);

        ImageButton aspect = createIconButton(R.drawable.ic_player_aspect, 44,
                "Fit or fill the screen");
        aspect.setOnClickListener(new PlayerMenuClickListener(host, 6));
        actionRow.addView(aspect);

        nextButton = createIconButton(R.drawable.ic_player_next, 44, "Next episode");
        nextButton.setOnClickListener(new PlayerMenuClickListener(host, 7));
        nextButton.setVisibility(GONE);
        actionRow.addView(nextButton);

        // The spinner, message and lock button are added to this view instead of controlsLayer, so
        // fading or hiding the layer never hides them.
        loadingSpinner = new ProgressBar(context);
        loadingSpinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFFFFF));
        loadingSpinner.setVisibility(GONE);
        addView(loadingSpinner,
                new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        messageView = createTextView(15, true);
        messageView.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable msgBg = new GradientDrawable();
        msgBg.setColor(0xB3000000);
        msgBg.setCornerRadius(dp(20));
        messageView.setBackground(msgBg);
        messageView.setVisibility(GONE);
        FrameLayout.LayoutParams mp =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Base top margin; onApplyWindowInsets re-adds the cutout's top inset to this same 72 dp.
        mp.topMargin = dp(72);
        addView(messageView, mp);

        lockButton = createIconButton(R.drawable.ic_player_lock, 48, "Unlock the controls");
        lockButton.setOnClickListener(new ControlsVisibilityClickListener(this, 0));
        lockButton.setVisibility(GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(48), dp(48),
                Gravity.TOP | Gravity.END);
        // Base margins, which onApplyWindowInsets rebuilds with the cutout insets added.
        lp.setMargins(0, dp(10), dp(12), 0);
        addView(lockButton, lp);
    }

    /**
     * Converts density-independent pixels to whole pixels for the current display, rounding to the
     * nearest pixel; at density 2.0, dp(44) returns 88.
     */
    public final int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /**
     * Square icon button of sizeDp with a circular focus background whose radius is half the size.
     * Padding is a fifth of the size but at least 8 dp, so size 44 gives 8 dp and size 76 gives 15
     * dp.
     */
    public final ImageButton createIconButton(int iconRes, int sizeDp, String description) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(iconRes);
        button.setContentDescription(description);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = dp(Math.max(8, sizeDp / 5));
        button.setPadding(padding, padding, padding, padding);
        button.setBackground(createFocusBackground(dp(sizeDp / 2)));
        button.setFocusable(true);
        button.setLayoutParams(new ViewGroup.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return button;
    }

    /**
     * White text with a soft dark shadow stays legible over any video frame; the size is in sp, so
     * it follows the user's font scale.
     */
    public final TextView createTextView(int sizeSp, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (bold) textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setShadowLayer(4f, 0, 1f, 0x99000000);
        return textView;
    }

    /**
     * Chooses where D-pad focus lands. While locked, the rest of the controls cannot take focus,
     * so focus goes to the lock button; otherwise it goes to play/pause.
     */
    public final void focusDefault() {
        if (locked) lockButton.requestFocus();
        else playPauseButton.requestFocus();
    }

    /**
     * Fades the controls layer in or out over 150 ms. Cancelling first stops any running fade
     * along with its end action, so a quick hide followed by a show never ends with the fade-out's
     * end action.
     */
    public final void setControlsVisible(boolean visible) {
        controlsLayer.animate().cancel();
        // While locked, a request to show brings up only the lock button, not the layer.
        controlsVisible = visible && !locked;
        if (controlsVisible) {
            controlsLayer.setVisibility(VISIBLE);
            controlsLayer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            controlsLayer.animate().alpha(1f).setDuration(150).start();
        } else {
            // Blocking child focus and clearing any focused child keeps D-pad focus off buttons
            // that are fading out.
            controlsLayer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            View f = controlsLayer.findFocus();
            if (f != null) f.clearFocus();
            controlsLayer.animate().alpha(0f).setDuration(150)
                    .withEndAction(new SettingsOpener(this, 1)).start();
        }
        // The lock button follows the requested visibility only while locked; when unlocked, this
        // always hides it.
        lockButton.setVisibility((locked && visible) ? VISIBLE : GONE);
    }

    /**
     * Locking hides the layer at once, without a fade, and moves focus to the lock button so the
     * remote still has a target. Unlocking hides that button, shows the controls again and focuses
     * play/pause.
     */
    public final void setLocked(boolean value) {
        locked = value;
        if (locked) {
            controlsLayer.animate().cancel();
            controlsVisible = false;
            controlsLayer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            controlsLayer.setVisibility(GONE);
            lockButton.setVisibility(VISIBLE);
            lockButton.requestFocus();
        } else {
            lockButton.setVisibility(GONE);
        }
        // host is declared as PlayerHost; the cast holds because the constructor accepts only a
        // VideoPlayerView.
        VideoPlayerView player = (VideoPlayerView) host;
        Handler handler = player.handler;
        // Each branch first removes the runnable queued on the host's handler for the opposite
        // state, so a callback scheduled before the switch cannot act after it.
        if (locked) {
            handler.removeCallbacks(player.hideControlsRunnable);
            player.scheduleShowControls();
            return;
        }
        handler.removeCallbacks(player.showControlsRunnable);
        player.showControls();
        player.controls.focusDefault();
    }

    /**
     * The icon and the spoken description change together, so accessibility matches what is shown:
     * the pause icon while playing, the play icon while paused.
     */
    public final void updatePlayState(boolean playing) {
        playPauseButton.setImageResource(playing ? R.drawable.ic_player_pause
                : R.drawable.ic_player_play);
        playPauseButton.setContentDescription(playing ? "Pause" : "Play");
    }

    /**
     * Both arguments are in milliseconds. The seek bar max and total-time text change only when a
     * positive total differs from the stored one, so zero or negative durations keep the previous
     * length; for example, 5,400,000 ms sets max 5400 and shows "1:30:00".
     */
    public final void updateProgress(long position, long totalDuration) {
        if (totalDuration > 0 && totalDuration != duration) {
            duration = totalDuration;
            seekBar.setMax((int) (totalDuration / 1000));
            durationView.setText(formatTime(totalDuration));
        }
        // Skipped during a drag, so incoming positions neither pull the thumb away from the user
        // nor overwrite the previewed time.
        if (!scrubbing) {
            seekBar.setProgress((int) (position / 1000));
            positionView.setText(formatTime(position));
        }
    }

    /**
     * Each call replaces the text and restarts the 900 ms timer on messageView, so rapid messages
     * stay up until 900 ms after the last one.
     */
    public final void showMessage(String text) {
        messageView.setText(text);
        messageView.setVisibility(VISIBLE);
        messageView.removeCallbacks(hideMessageTask);
        messageView.postDelayed(hideMessageTask, 900);
    }

    /**
     * Skip button: the icon fills a 56 dp focusable frame, and the step count is drawn centred on
     * top of it, nudged down 3 dp.
     */
    public final FrameLayout createSkipButton(int iconRes, String contentDescription) {
        FrameLayout wrap = new FrameLayout(getContext());
        wrap.setFocusable(true);
        wrap.setClickable(true);
        wrap.setContentDescription(contentDescription);
        wrap.setBackground(createFocusBackground(dp(28)));
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconRes);
        int ip = dp(8);
        icon.setPadding(ip, ip, ip, ip);
        wrap.addView(icon, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView seconds = createTextView(11, true);
        seconds.setText(String.valueOf(seekSeconds));
        FrameLayout.LayoutParams sp =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        sp.topMargin = dp(3);
        wrap.addView(seconds, sp);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(dp(56), dp(56));
        wrap.setLayoutParams(wlp);
        return wrap;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests insets again on attach, so onApplyWindowInsets runs with this window's current
        // cutout.
        requestApplyInsets();
    }

    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Offsets start at zero, so on versions before Android P, or when there is no cutout, the
        // base paddings apply.
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // Keep the bars and overlays clear of display cutouts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                left = cutout.getSafeInsetLeft();
                top = cutout.getSafeInsetTop();
                right = cutout.getSafeInsetRight();
                bottom = cutout.getSafeInsetBottom();
            }
        }
        // Paddings and margins are rebuilt from fixed base values each time instead of being added
        // to the current ones, so repeated inset passes never accumulate.
        topBar.setPadding(dp(12) + left, dp(10) + top, dp(12) + right, 0);
        bottomBar.setPadding(dp(16) + left, 0, dp(16) + right, dp(10) + bottom);
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) lockButton.getLayoutParams();
        lp.setMargins(0, dp(10) + top, dp(12) + right, 0);
        lockButton.setLayoutParams(lp);
        FrameLayout.LayoutParams mp =
                (FrameLayout.LayoutParams) messageView.getLayoutParams();
        mp.topMargin = dp(72) + top;
        messageView.setLayoutParams(mp);
        // Returns the superclass result, so the insets continue through the framework's normal
        // handling.
        return super.onApplyWindowInsets(insets);
    }
}
