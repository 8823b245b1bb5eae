package com.syvador.velograph_ii;

public class DGSAmplValuesTable {

    /**
     * Result of mapping a time onto the table: searched_pos says whether the time fell before,
     * inside or after the filled lines; when inside, first_point is the line index and koef_next
     * the fraction toward the following line.
     */
    public class SubPointValue{
        public static final int NOT_SETTED = 0;
        public static final int IN_AREA = 1;
        public static final int BEFORE_AREA = 2;
        public static final int AFTER_AREA = 3;

        public int searched_pos;
        public int first_point;
        public float koef_next;

        SubPointValue(){
            this.searched_pos = NOT_SETTED;
            this.first_point = 0;
            this.koef_next = 0.0f;
        }

        SubPointValue(int _searched_pos){
            this.searched_pos = _searched_pos;
            this.first_point = 0;
            this.koef_next = 0.0f;
        }

        SubPointValue(int _searched_pos, int _first_point, float _koef_next){
            this.searched_pos = _searched_pos;
            this.first_point = _first_point;
            this.koef_next = _koef_next;
        }
    }

    /**
     * Pairs an amplitude from AmplValue with the equivalent area that gives it.
     */
    public class AreaToAmplValues extends AmplValue{
        public double Area;

        AreaToAmplValues(){
            super();
            this.Area = 0.0;
        }

        AreaToAmplValues(double _abs_value, double _Area){
            super(_abs_value);
            this.Area = _Area;
        }
    }

    /**
     * One distance line of 64 amplitude/area pairs. When SortedValues is true, abs_value is taken
     * to rise with the index, so a binary search is used; otherwise a linear scan accepts pairs in
     * either order.
     */
    public class AreaAmplValuesLine{
        public static final int AreaCountNum = 64;

        public AreaToAmplValues val[] = new AreaToAmplValues[AreaCountNum];
        public boolean SortedValues;

        AreaAmplValuesLine(){
            for(int i = 0; i < AreaCountNum; i++){
                this.val[i] = new AreaToAmplValues();
            }
            SortedValues = true;
        }

        /**
         * Returns the area by linear interpolation between the two entries that bracket the
         * amplitude, or the stored area on an exact match. An amplitude below the first entry
         * returns -5.0; in sorted mode, one above the last entry returns -6.0.
         */
        public double GetAreaForAmpl(final double search_abs_value)
        {
            if(search_abs_value <= this.val[0].abs_value)
            {
                if(search_abs_value < this.val[0].abs_value)
                    return  -5.0;
                return this.val[0].Area;
            }

            if(SortedValues){
                if(search_abs_value >= this.val[AreaCountNum-1].abs_value)
                {
                    if(search_abs_value > this.val[AreaCountNum-1].abs_value)
                        return -6.0;
                    return this.val[AreaCountNum-1].Area;
                }

                int find_max = AreaCountNum-1;
                int find_min = 0;

                // The search keeps val[find_min].abs_value <= search <= val[find_max].abs_value
                // and stops when the two indices are adjacent.
                while (find_max > find_min + 1)
                {
                    int find_index = find_min + (find_max - find_min)/2;
                    if(this.val[find_index].abs_value == search_abs_value)
                        return this.val[find_index].Area;
                    if(search_abs_value < this.val[find_index].abs_value)
                        find_max = find_index;
                    else
                        find_min = find_index;
                }

                if(this.val[find_min+1].abs_value == search_abs_value)
                    return this.val[find_min+1].Area;

                // Example: entries (amplitude 10, area 2) and (20, 4) with search 15 give 2 + 5 *
                // 2 / 10 = 3.
                return this.val[find_min].Area +
                        (search_abs_value - this.val[find_min].abs_value) *
                                (this.val[find_min+1].Area - this.val[find_min].Area ) /
                                (this.val[find_min+1].abs_value - this.val[find_min].abs_value);
            }
            else
            {
                // Scans adjacent pairs from the top down, accepts each pair in either order, and
                // interpolates in the first half-open interval that contains the value; if none
                // does, it returns the last entry's area.
                for(int i = AreaCountNum - 2; i >= 0; i--)
                {
                    if(this.val[i].abs_value <= this.val[i+1].abs_value)
                    {
                        if(this.val[i].abs_value <= search_abs_value && search_abs_value < this.val[i+1].abs_value )
                        {
                            return this.val[i].Area +
                                    (search_abs_value - this.val[i].abs_value) * (this.val[i+1].Area - this.val[i].Area ) /
                                    (this.val[i+1].abs_value - this.val[i].abs_value);
                        }
                    }
                    else
                    {
                        if(this.val[i+1].abs_value <= search_abs_value && search_abs_value < this.val[i].abs_value )
                        {
                            return this.val[i+1].Area +
                                    (search_abs_value - this.val[i+1].abs_value) * (this.val[i].Area - this.val[i+1].Area ) /
                                    (this.val[i].abs_value - this.val[i+1].abs_value);
                        }
                    }
                }
                return this.val[AreaCountNum-1].Area;
            }
        }

        /**
         * Converts a value/power pair to an absolute amplitude with AmplValue.GetAbsFromValPow,
         * then searches as above.
         */
        public double GetAreaForAmpl(int search_val, int search_pow)
        {
            return GetAreaForAmpl(AmplValue.GetAbsFromValPow(search_val, search_pow));
        }
    }

    /**
     * One reference curve: an amplitude for each of DistanceCountNum points, plus the area it
     * stands for and whether it is drawn.
     */
    public class DGSAmplLevels{
        public static final int NUM_DGS_LEVELS = 3;
        public double Area;
        public AmplValue val[]; //[DistanceCountNum];
        boolean enabled;

        DGSAmplLevels(){
            val = new AmplValue[DistanceCountNum];
            for(int i = 0; i < DistanceCountNum; i++){
                val[i] = new AmplValue();
            }
        }
    }

    /**
     * Set by SetRange: begin_osc_offset counts the screen points that lie before ms_pr (Tpr *
     * 0.02); begin_osc_point counts the leading points kept when the range starts after ms_pr.
     */
    public int begin_osc_offset = 0;
    public int begin_osc_point = 0;

    float min_ms_val = 0.0f;
    float Point_ms = 0.1f;
    float koef_ms_to_Point = 10.0f;

    public static final int LEFT_POINT_COUNT = 64;
    public static final int RIGHT_POINT_COUNT = 128;
    /**
     * Number of lines allocated; DistanceFilledNum is how many SetRange marks as used, at most 385
     * or 384 + 64 = 448.
     */
    int DistanceCountNum = 450;
    public int GetDistanceCountNum(){return DistanceCountNum;}


    public int DistanceFilledNum;

    public AreaAmplValuesLine[] table; //[DistanceCountNum];

    public boolean levels_mode = false;
    public boolean DGS_setted = false;
    public DGSAmplLevels[] dgs_table; //[DGSAmplLevels.NUM_DGS_LEVELS];

    DGSAmplValuesTable(){
        this.table = new AreaAmplValuesLine[DistanceCountNum];
        for(int i = 0; i < DistanceCountNum; i++){
            this.table[i] = new AreaAmplValuesLine();
        }
        dgs_table = new DGSAmplLevels[DGSAmplLevels.NUM_DGS_LEVELS];
        for(int i = 0; i < DGSAmplLevels.NUM_DGS_LEVELS; i++){
            dgs_table[i] = new DGSAmplLevels();
        }
    }

    /**
     * Point_ms = (Step + 1) * 0.05; for example Step 1 gives 0.1 ms per point and koef_ms_to_Point
     * 10.
     */
    public void SetRange(int Begin, int Step, int Tpr)
    {
        Point_ms = (Step+1) * 0.05f;
        koef_ms_to_Point = 1.0f / Point_ms;
        float begin_ms = Begin * 0.1f;


        float ms_pr = Tpr * 0.02f;
        float begin_dep_ms = (begin_ms - ms_pr);
        // When the range starts at or before ms_pr, the points up to ms_pr are counted and rounded
        // up by adding 0.9999999 before truncation. Example: begin 0, ms_pr 0.25, Point_ms 0.1
        // gives 2.5, rounded up to 3, so min_ms_val = 0.3 and DistanceFilledNum = 382.
        if(begin_dep_ms <= 0.0f)
        {
            int begin_dep_ms_offset = (int)((-begin_dep_ms * koef_ms_to_Point) + 0.9999999f);
            begin_osc_offset = begin_dep_ms_offset;
            begin_osc_point = 0;
            //Пересчитываем мс, т.к. мы выровняли по целым точкам:
            min_ms_val = ms_pr + begin_dep_ms + begin_dep_ms_offset*Point_ms;
            // More than 256 leading points leaves no filled lines.
            if(begin_dep_ms_offset > 256)
            {
                DistanceFilledNum = 0;
                return;
            }
            DistanceFilledNum = 385 - begin_dep_ms_offset;
        }
        else
        {
            begin_osc_offset = 0;
            // Truncated here, unlike the round-up in the other branch.
            int begin_dep_ms_offset = (int)(begin_dep_ms * koef_ms_to_Point);
            // The leading part is capped at LEFT_POINT_COUNT points. begin_osc_offset is 0 here, so min_ms_val
            // equals begin_ms.
            if(begin_dep_ms_offset < LEFT_POINT_COUNT)
                begin_osc_point = begin_dep_ms_offset;
            else
                begin_osc_point = LEFT_POINT_COUNT;
            min_ms_val = begin_ms - begin_osc_offset*Point_ms;
            // For example, a start 10 points after ms_pr gives begin_osc_point 10 and
            // DistanceFilledNum 394.
            DistanceFilledNum = 384 + begin_osc_point;
        }
    }


    public SubPointValue CalcPointForTime(final float search_ms)
    {
        if(search_ms >= min_ms_val){
            float search_point_f = (search_ms - min_ms_val) * koef_ms_to_Point;
            int search_point = (int)search_point_f;
            if(search_point >= DistanceFilledNum){
                if(search_point_f > DistanceFilledNum)
                {
                    return new SubPointValue(SubPointValue.AFTER_AREA);
                }
                else{
                    return new SubPointValue(SubPointValue.IN_AREA, search_point, search_point_f - search_point);
                }
            }
            else{
                return new SubPointValue(SubPointValue.IN_AREA, search_point, search_point_f - search_point);
            }
        }
        else{
            return new SubPointValue(SubPointValue.BEFORE_AREA);
        }
    }

    /**
     * Returns -2.0 before the range, -3.0 after it, -5.0 or -6.0 passed up from a line lookup, and
     * -1.0 for any other state. With a nonzero fraction it blends the areas of the two
     * neighbouring lines, but a negative result from either line is returned unchanged.
     */
    public double CalcAreaForAmpl(final double search_abs_value, final float search_ms)
    {
        SubPointValue point = CalcPointForTime(search_ms);

        switch (point.searched_pos){
            case SubPointValue.IN_AREA:
                if(point.koef_next > 0.0f)
                {
                    double area = table[point.first_point].GetAreaForAmpl(search_abs_value);
                    double next_area = table[point.first_point+1].GetAreaForAmpl(search_abs_value);
                    if(area < 0)
                        return area;
                    if(next_area < 0)
                        return next_area;
                    return area + (next_area - area) * point.koef_next;
                }
                else
                    return table[point.first_point].GetAreaForAmpl(search_abs_value);
            case SubPointValue.BEFORE_AREA:
                return -2.0;
            case SubPointValue.AFTER_AREA:
                return -3.0;
        }
        return -1.0;
    }

    /**
     * Uses the last entry (index 63) of the neighbouring lines, blended by the fraction; returns
     * -1.0 outside the range.
     */
    public double GetMaxArea(final float search_ms)
    {
        SubPointValue point = CalcPointForTime(search_ms);
        if(point.searched_pos != SubPointValue.IN_AREA)
            return -1.0;
        if(point.koef_next <= 0.0f)
            return table[point.first_point].val[AreaAmplValuesLine.AreaCountNum-1].Area;
        double area = table[point.first_point].val[AreaAmplValuesLine.AreaCountNum-1].Area;
        double next_area = table[point.first_point + 1].val[AreaAmplValuesLine.AreaCountNum-1].Area;
        return area + (next_area - area) * point.koef_next;
    }

    /**
     * Same as GetMaxArea, but with each line's first entry.
     */
    public double GetMinArea(final float search_ms)
    {
        SubPointValue point = CalcPointForTime(search_ms);
        if(point.searched_pos != SubPointValue.IN_AREA)
            return -1.0;
        if(point.koef_next <= 0.0f)
            return table[point.first_point].val[0].Area;
        double area = table[point.first_point].val[0].Area;
        double next_area = table[point.first_point+1].val[0].Area;
        return area + (next_area - area) * point.koef_next;
    }
}
