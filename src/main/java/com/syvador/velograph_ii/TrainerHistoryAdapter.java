/*
 * Turns each TrainerAttempt into a two-line row of the platform layout simple_list_item_2. The
 * first line holds the date, trainer title, serial number and pass state, coloured by result. The
 * second line holds the optional sample numbers followed by the angle delta, delay delta and sound
 * speed.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrainerHistoryAdapter extends ArrayAdapter<TrainerAttempt> {
    
    /**
     * One formatter is shared by all adapters and used only from getView.
     */
    private static final SimpleDateFormat DATE_FORMAT = 
        new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    
    public TrainerHistoryAdapter(Context context, List<TrainerAttempt> attempts) {
        // The resource id 0 is never used, because getView inflates its own row layout.
        super(context, 0, attempts);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrainerAttempt attempt = getItem(position);
        
        // Recycled rows are reused as they are. Both text lines and the colour are overwritten
        // below, so nothing carries over from the previous row.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        
        TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
        TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
        
        // createdAt is read as milliseconds since the epoch and printed as, for example,
        // "05.03.2024 14:07".
        String date = DATE_FORMAT.format(new Date(attempt.createdAt));
        String state = attempt.result ? "ПРОЙДЕНО ✓" : "НЕ ПРОЙДЕНО ✗";
        
        StringBuilder line2 = new StringBuilder();
        // The sample part appears when at least one number is non-empty. A null number prints as
        // "—", so SO-2 "12" with SO-3 null gives "СО-2/СО-3: 12 / —  ".
        if ((attempt.sampleSO2Number != null && !attempt.sampleSO2Number.isEmpty())
            || (attempt.sampleSO3Number != null && !attempt.sampleSO3Number.isEmpty())) {
            line2.append("СО-2/СО-3: ")
                .append(attempt.sampleSO2Number != null ? attempt.sampleSO2Number : "—")
                .append(" / ")
                .append(attempt.sampleSO3Number != null ? attempt.sampleSO3Number : "—")
                .append("  ");
        }
        // With the device locale's decimal separator, angleDelta 1.26, delayDelta 0.123 and speed
        // 3240.4 print as "1.3", "0.12" and "3240".
        line2.append(String.format(Locale.getDefault(),
            "Δугол %.1f°  Δзадержка %.2f мкс  скорость %.0f м/с",
            attempt.angleDelta,
            attempt.delayDelta,
            attempt.actualSoundSpeed));
        
        text1.setText(date + "  " + attempt.getTrainerTitle() + "  " + attempt.serialNumber + "  " + state);
        text2.setText(line2.toString());
        
        // Both branches set a colour so a recycled row never keeps the previous one. The 0xFF high
        // byte makes each colour opaque: the first is for a pass, the second for a fail.
        if (attempt.result) {
            text1.setTextColor(0xFF4CAF50);
        } else {
            text1.setTextColor(0xFFF44336);
        }
        
        return convertView;
    }
}
