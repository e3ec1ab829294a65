package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;

import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.util.Locale;

public class StringUtils {
    /** The bundle's text of that name, or null. */
    public static String getNamedLocalisableString(String name) {
        return BoltBundle.activeBundle.getNamedLocalisableString(name);
    }

    /** The string resource, formatted with the arguments in the reader's language. */
    public static String getLocalisableString(int id, Object... args) {
        return App.getContext().getString(id, args);
    }

    /** The string resource, its numbers formatted the English way whatever the language. */
    public static String getEnglishFormattedLocalisableString(int id, Object... args) {
        return String.format(Locale.ENGLISH, App.getContext().getString(id), args);
    }

    /** "7 days", "1 month", "1 year": the period in its largest whole unit. */
    public static String autoArchiveStringFromTemporalAmount(TemporalAmount amount) {
        Period period = Period.from(amount);
        if (period.getYears() > 0 && period.getMonths() == 0 && period.getDays() == 0)
            return App.getContext().getResources().getQuantityString(R.plurals.settings_auto_archive_years, period.getYears(), period.getYears());
        if (period.getDays() == 0)
            return App.getContext().getResources().getQuantityString(R.plurals.settings_auto_archive_months, (int) period.toTotalMonths(), (int) period.toTotalMonths());
        return App.getContext().getResources().getQuantityString(R.plurals.settings_auto_archive_days, (int) amount.get(ChronoUnit.DAYS), (int) amount.get(ChronoUnit.DAYS));
    }
}
