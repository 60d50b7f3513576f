/*
 * Holds a model-year range and a default year as Long values. Here -1 is both the unset marker and
 * the current-year marker, and 0 means no year. toYear turns one value into a calendar year or
 * null. The setters map null to -1, so toYear reads a value a caller left out as the current year.
 */
package jp.selvedex.mle.soundtune.tuning;

import java.io.Serializable;
import java.util.Calendar;

public class ModelYear implements Serializable
    {
        /**
         * UNSET and CURRENT_YEAR are the same -1 value, so a range end set to UNSET cannot be told
         * apart from one that means the current year.
         */
        public static final Long UNSET = -1L;
        public static final Long CURRENT_YEAR = UNSET;
        private static final Long NONE = 0L;
        private static final Long CURRENT_YEAR_FLAG = CURRENT_YEAR;// 現在の年を意味するフラグ
        private Long startYear;
        private Long endYear;
        private Long defaultYear;
        /**
         * A fresh instance has start -1, end -1 and default 0, which is the same state reset
         * restores.
         */
        public ModelYear()
        {
            startYear = UNSET;
            endYear = CURRENT_YEAR;
            defaultYear = NONE;
        }

        public Long getDefaultYear()
        {
            return defaultYear;
        }

        public Long getEndYear()
        {
            return endYear;
        }

        public void setDefaultYear(Long defaultYear)
        {
            if(defaultYear != null)
            {
                this.defaultYear = defaultYear;
            }
            else
            {
                this.defaultYear = UNSET;
            }
        }

        public Long getStartYear()
        {
            return startYear;
        }

        public void setEndYear(Long endYear)
        {
            if(endYear != null)
            {
                this.endYear = endYear;
            }
            else
            {
                this.endYear = UNSET;
            }
        }

        public void setStartYear(Long startYear)
        {
            if(startYear != null)
            {
                this.startYear = startYear;
            }
            else
            {
                this.startYear = UNSET;
            }
        }

        public void reset()
        {
            setStartYear(UNSET);
            setEndYear(CURRENT_YEAR);
            setDefaultYear(NONE);
        }

        /**
         * Long型のモデルイヤーフラグをInt型の年に変換します。
         */
        public static Integer toYear(long modelYear)
        {
            // The flags are compared after unboxing. 0 gives null, -1 gives the current year from
            // the default Calendar, and any other value is narrowed to int, so 2019 gives 2019.
            if(modelYear == NONE)
            {
                return null;
            }
            else if(modelYear == CURRENT_YEAR_FLAG)
            {
                Calendar calenda = Calendar.getInstance();
                return calenda.get(Calendar.YEAR);
            }
            else
            {
                return (int)modelYear;
            }
        }
    }
