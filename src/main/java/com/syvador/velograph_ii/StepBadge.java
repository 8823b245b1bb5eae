package com.syvador.velograph_ii;

/**
 * StepBadge remembers the last shown step number and message and marks
 * a change when either of them differs, until the change is reported as seen.
 */
 final class StepBadge {

    // results of Plan()
    static final  int BADGE = 1;
    static final  int NOTHING = 0;

    /**
     * Registers a step number and its message.
     * After it, StepChanged() tells whether the step number differs from the previous one.
     * @param step_n numeric step number (starting from zero)
     * @param msg    message text (m.b. empty contents)
     * @return true if new message is to be announced, false otherwise
     */
    boolean Note(int step_n, String msg)
    {
        // A null message counts as empty, so null and "" never differ.
        if(msg == null) msg = "";

        // stp_changed is updated even when nothing new is announced.
        stp_changed = step_n != step_n_shown;
        // The same step with the same text is not announced again, and the unseen mark is left as
        // it was.
        if(!stp_changed && msg.equals(msg_shown)) return false;

        step_n_shown = step_n;
        msg_shown = msg;
        dot_changed = true;
        return dot_changed;
    }

    /**
     * Is invoked to mark badge as being 'seen'.
     * Alternately, changed state remains new.
     */
    void Seen() { dot_changed = false; }
    boolean Changed() { return dot_changed; } // unseen change, as shown by Dot()
    boolean StepChanged() { return stp_changed; }

    /**
     * Forgets the shown step and message and clears the change marks.
     */
    void Reset()
    {
        // With -1, any step from zero on counts as a change after a reset.
        step_n_shown = -1;
        msg_shown = null;
        dot_changed = false;
        stp_changed = false;
    }

    private int step_n_shown = -1;
    private String msg_shown = null; // previously shown notification
    private boolean dot_changed = false;
    private boolean stp_changed = false;

    static int HumanNumber(int internal_step_n)
    {
        // Steps are stored from zero but shown from one, so 0 becomes 1.
        return internal_step_n + 1;
    }
    static int Plan(boolean new_flag)
    {
        return new_flag ? BADGE : NOTHING;
    }

    /**
     * Decides to Dot() for 'unseen' changes.
     * @param is_current true - it is a current, visible VIEW
     * @return true -if it is an unseen change
     */
    boolean Dot(boolean is_current)
    {
        // Only the visible view shows the dot, and hidden views keep their unseen mark.
        return is_current && dot_changed;
    }
}
