/*
 * Builds the Russian text of the "highlight is empty" alarm. The Reason* helpers each give one
 * reason line, Targets joins target id names through a caller-supplied NameOfId, and Message
 * assembles a header, the lesson, step and target line, the reason, and an optional extra line.
 */
package com.syvador.velograph_ii;

import java.util.List;

// Тексты тревоги "Подсветка пуста".
final class HighlightAlarm {
    private HighlightAlarm() {}

    // Раздел шага не открыт сейчас.
    static String ReasonTabClosed(Object tab, Object runTab)
    {
        // Strings are joined by concatenation, so a null tab or runTab shows up as "null".
        return "раздел «" + tab + "» не открыт (сейчас «" + runTab
                + "»), а шаг объявлен через forTabContent - вести к спиннеру нечем";
    }

    static String ReasonNoContainer(Object tab)
    {
        return "контейнера раздела «" + tab + "» нет в текущей вёрстке";
    }

    static String ReasonNoRoot()
    {
        return "корневого layout нет - элементы вне разделов подсвечивать не в чем";
    }

    // Ни одна цель шага не подсвечена.
    static String ReasonNothingShown(int targetsCount)
    {
        return "целей у шага " + targetsCount + ", подсвечено ноль";
    }

    // Подсвечена только часть целей шага.
    static String ReasonPartlyShown(int shown, int targetsCount)
    {
        return "из " + targetsCount + " целей шага подсвечено только " + shown;
    }

    // Сборное сообщение. Отрицательный номер урока не пишем.
    static String Message(int lesson,
                          int step,
                          String id_name,
                          String reason,
                          String extra)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ПОДСВЕТКА ПУСТА" + '\n');

        // For example, lesson -1, step 3 and id_name "x" give the line "шаг 3, цель x".
        if (lesson >= 0) builder.append("урок " + lesson + ", ");

        builder.append("шаг " + step);
        builder.append(", цель " + ((id_name == null) || id_name.isEmpty() ? "-" : id_name));

        builder.append('\n' + reason);

        // Both a null extra and an empty extra are left out, with no trailing newline.
        if ((extra != null) && !extra.isEmpty()) builder.append('\n' + extra);

        return builder.toString();
    }

    // Имена id через запятую, пустой список даёт "-".
    static String Targets(
            List<Integer> ids,
            NameOfId name_of)
    {
        // name_of is called only when the list has items. A null element fails when unboxed to int
        // for Name.
        if ((ids == null) || ids.isEmpty()) return "-";

        StringBuilder builder = new StringBuilder();
        for (Integer id : ids)
        {
            // A separator goes before every name except the first, so ids [3, 7] give "name3,
            // name7".
            if (builder.length() > 0) builder.append(", ");
            builder.append(name_of.Name(id));
        }
        return builder.toString();
    }

    // Имя по id.
    interface NameOfId {String Name(int id);}
}
