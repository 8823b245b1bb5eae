package com.syvador.velograph_ii;

//Встроенную карточку сценария умещает в готовую высоту
final class ScenInfoCardFit {

    //Ограничения высоты нет
    static final int NO_LIMIT = Integer.MAX_VALUE;

    private ScenInfoCardFit() {
    }

    //Высота, по которой умещаем, по окну встроенной карточки
    static int AvailableHeight(int top, int bottom, int min_height) {
        int room = bottom - top;
        // Even with min_height <= 0, at least 1 px of room is required before a limit applies.
        if (room < Math.max(1, min_height)) {
            //окно еще не измерено: высоту не ограничиваем
            return NO_LIMIT;
        }
        return room;
    }

    //Документ больше окна, надо прокручивать
    static boolean NeedsScroll(int content_height, int available) {
        // Never true without a limit.
        return available != NO_LIMIT && content_height > available;
    }

    //Нужно ли прокрутить к началу
    static boolean ScrollToStart(boolean changed, int position, int max) {
        if (changed) {
            return true;
        }
        // Without a text change, this is true only for a position from 0 up to, but not including,
        // max.
        return position >= 0 && position < max;
    }

    //Прокрутка от контента и от высоты окна
    static int ClampScroll(int position, int content_height, int view_height) {
        // Example: content 1000 and view 400 allow at most 600, so 700 becomes 600. Content
        // smaller than the view always gives 0.
        int max = Math.max(0, content_height - view_height);
        return Math.max(0, Math.min(position, max));
    }

    //Первая позиция, где тексты различаются, или -1, если они равны
    static int FirstDiff(CharSequence old_text, CharSequence new_text) {
        // Null counts as empty text.
        CharSequence a = old_text != null ? old_text : "";
        CharSequence b = new_text != null ? new_text : "";
        int room = Math.min(a.length(), b.length());
        for (int i = 0; i < room; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return i;
            }
        }
        if (a.length() == b.length()) {
            return -1;
        }
        // When one text is a prefix of the other, the shorter length is returned: "abc" against
        // "abcd" gives 3.
        return room;
    }
}
