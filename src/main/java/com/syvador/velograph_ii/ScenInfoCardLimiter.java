package com.syvador.velograph_ii;

import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * Карточка описания шага: её высота ограничивается местом от верха карточки до вьюхи-упора
 * (или до нижнего края родителя), а если текст не влезает, включается внутренний скролл.
 */
final class ScenInfoCardLimiter implements View.OnLayoutChangeListener, Runnable {
    private final TextView card;
    private final View stop;
    /**
     * Reused buffer for getLocationInWindow, so Limit allocates nothing per layout.
     */
    private final int[] location = new int[2];
    /**
     * Starts at MAX_VALUE so that any smaller first limit counts as a change and reaches
     * setMaxHeight.
     */
    private int appliedLimit = Integer.MAX_VALUE;
    private boolean scrolling = false;
    private boolean posted = false;
    // ключ текущего шага: следующий TextView.setText знает, новый это шаг или тот же
    private Object stepScenario = null;
    /**
     * With a null scenario, this sentinel makes the state after Restart differ from any real step
     * whose scenario is non-null.
     */
    private int stepStage = Integer.MIN_VALUE;

    private ScenInfoCardLimiter(TextView card, View stop) {
        this.card = card;
        this.stop = stop;
    }

    static ScenInfoCardLimiter Attach(TextView card, View stop) {
        if ((card == null) || (stop == null) || !(card.getParent() instanceof View)) {
            return null;
        }

        // There is one limiter per card, kept in the card's tag. A repeated Attach returns it
        // instead of adding a second listener to the parent.
        Object tag = card.getTag(R.id.text_scen_info);
        if (tag instanceof ScenInfoCardLimiter) {
            return (ScenInfoCardLimiter) tag;
        }

        ScenInfoCardLimiter limiter = new ScenInfoCardLimiter(card, stop);
        card.setTag(R.id.text_scen_info, limiter);
        ((View) card.getParent()).addOnLayoutChangeListener(limiter);
        return limiter;
    }

    /**
     * Сценарий будет поставлен заново: следующий текст — шаг с нуля.
     */
    void Restart() {
        stepScenario = null;
        stepStage = Integer.MIN_VALUE;
        card.scrollTo(0, 0);
    }

    /**
     * Вызывать ДО TextView.setText: запоминает шаг и, если карточка прокручена, решает по
     * новизне шага, первому различию старого и нового текста и первой видимой позиции,
     * не вернуть ли карточку к началу.
     */
    void BeforeText(CharSequence next, Object scenario, int stage) {
        boolean newStep = (scenario != stepScenario) || (stage != stepStage);
        stepScenario = scenario;
        stepStage = stage;

        int scroll = card.getScrollY();
        if (scroll == 0) {
            return;
        }

        // Layout and getText still hold the old text here, which is why this must run before
        // setText. topLine is the character offset of the first visible line.
        Layout old = card.getLayout();
        int topLine = (old == null) ? 0 : old.getLineStart(old.getLineForVertical(scroll));
        if (ScenInfoCardFit.ScrollToStart(newStep, ScenInfoCardFit.FirstDiff(card.getText(), next),
                                          topLine)) {
            card.scrollTo(0, 0);
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // During layout this only checks. The changes are posted, and the posted flag folds
        // several layout changes into one run.
        if (posted || !Sync(false)) {
            return;
        }
        posted = true;
        card.post(this);
    }

    @Override
    public void run() {
        // Cleared first so that layout changes caused by this Sync can post again.
        posted = false;
        Sync(true);
    }

    /**
     * Одна функция и для проверки (apply=false), и для применения (apply=true).
     */
    private boolean Sync(boolean apply) {
        // невидимую карточку не трогаем
        if (card.getVisibility() != View.VISIBLE) {
            return false;
        }

        Layout layout = card.getLayout();
        if (layout == null) {
            return false;
        }

        int limit = Limit();
        // Compound paddings count against the limit, but ClampScroll compares the bare text height
        // with the limit minus those paddings.
        int vertical = card.getCompoundPaddingTop() + card.getCompoundPaddingBottom();
        boolean needScroll = ScenInfoCardFit.NeedsScroll(layout.getHeight() + vertical, limit);
        // Stays 0 when the text fits, so a card that no longer needs scrolling returns to the top.
        int scroll = 0;
        if (needScroll) {
            scroll = ScenInfoCardFit.ClampScroll(card.getScrollY(), layout.getHeight(),
                                                 limit - vertical);
        }

        if (!apply) {
            return limit != appliedLimit || needScroll != scrolling || scroll != card.getScrollY();
        }

        if (limit != appliedLimit) {
            appliedLimit = limit;
            card.setMaxHeight(limit);
        }
        if (needScroll != scrolling) {
            scrolling = needScroll;
            // внутренний скролл только когда текст не влезает
            card.setMovementMethod(needScroll ? ScrollingMovementMethod.getInstance() : null);
        }
        if (scroll != card.getScrollY()) {
            card.scrollTo(0, scroll);
        }
        return true;
    }

    /**
     * Доступная высота: от верха карточки до вьюхи-упора, а если та скрыта или пуста —
     * до нижнего края родителя без его нижнего паддинга.
     */
    private int Limit() {
        card.getLocationInWindow(location);
        int top = location[1];

        int bottom;
        // A hidden stop view, or one with zero height, gives no bottom edge. The parent's inner
        // bottom is used instead.
        if ((stop.getVisibility() == View.VISIBLE) && (stop.getHeight() > 0)) {
            stop.getLocationInWindow(location);
            bottom = location[1];
        }
        else {
            View page = (View) card.getParent();
            page.getLocationInWindow(location);
            bottom = location[1] + page.getHeight() - page.getPaddingBottom();
        }

        return ScenInfoCardFit.AvailableHeight(top, bottom, card.getLineHeight());
    }
}
