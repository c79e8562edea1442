/*
 * Builds SQL over date-based tables that are split per day. isCompleteDay, getOtherEndTime and
 * isSingleDayDuration find day boundaries, and getMultiJoinQuery uses them to walk a time range
 * one calendar day at a time. For each day it swaps the "%Table%" and time placeholders for that
 * day's table name and bounds, then joins the per-day SELECTs with UNION or UNION ALL.
 * DateBasedTablesUtil decides whether a suffixed table name or the base name is used. All day
 * arithmetic uses Calendar.getInstance(), so the JVM default time zone defines where a day starts.
 */
package com.adventnet.voip.server.util;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VoIPCommonQueryUtil {

    private static Logger out = Logger.getLogger(VoIPCommonQueryUtil.class.getName());
    /**
     * Placeholders that getMultiJoinQuery replaces, in both the query and the where condition,
     * with each day's start and end in epoch milliseconds.
     */
    public static final String STARTTIME_REPLACE_STRING = "%starttime%";
    public static final String ENDTIME_REPLACE_STRING = "%endtime%";

    /**
     * @return - true if the passed time is at the start or at the end of its day.
     * At start the hour and minute of the passed time should be 0 and at
     * end they should be 23 and 59.
     */
    public static boolean isCompleteDay(long time, boolean isStart) {
        // seconds and milliseconds are not considered from the given passed time
        int hour = 0, minute = 0;
        // Seconds are zeroed on both sides, so with isStart 00:00:45 counts as a complete start,
        // while 10:00:30 does not.
        if (!isStart) {
            // constructing the end time values
            hour = 23;
            minute = 59;
        }
        // constructing the passed time values
        Calendar passedTime = Calendar.getInstance();
        passedTime.setTimeInMillis(time);
        passedTime.set(Calendar.SECOND, 0);
        passedTime.set(Calendar.MILLISECOND, 0);
        // constructing an ideal passed time values
        Calendar idealTime = Calendar.getInstance();
        idealTime.setTimeInMillis(time);
        idealTime.set(Calendar.HOUR_OF_DAY, hour);
        idealTime.set(Calendar.MINUTE, minute);
        idealTime.set(Calendar.SECOND, 0);
        idealTime.set(Calendar.MILLISECOND, 0);
        // returns true if the passed time matches the ideal time
        if (idealTime.equals(passedTime)) {
            return true;
        }
        return false;
    }

    /**
     * @return for a start time the last millisecond of its day, for an end
     * time the first millisecond of its day
     */
    public static long getOtherEndTime(long time, boolean isStart) {
        // Stays on the passed time's own day: a start of Mon 10:30 gives Mon 23:59:59.999, and an
        // end of Mon 15:00 gives Mon 00:00:00.000.
        int hour = 23, minute = 59, seconds = 59, milliSeconds = 999;
        if (!isStart) {
            hour = 0;
            minute = 0;
            seconds = 0;
            milliSeconds = 0;
        }
        Calendar otherEndTime = Calendar.getInstance();
        otherEndTime.setTimeInMillis(time);
        otherEndTime.set(Calendar.HOUR_OF_DAY, hour);
        otherEndTime.set(Calendar.MINUTE, minute);
        otherEndTime.set(Calendar.SECOND, seconds);
        otherEndTime.set(Calendar.MILLISECOND, milliSeconds);
        return otherEndTime.getTimeInMillis();
    }

    /**
     * Returns the date based table name for the given time if that table is
     * available, otherwise the given table name.
     *
     * @return table name
     */
    public static String getTableName(String orgTableName, long starttime) {
        // DateBasedTablesUtil supplies the suffix for this time, and the overload below decides
        // whether the suffixed name is used.
        String appendTableName = com.adventnet.voip.server.util.DateBasedTablesUtil.getAppendTableName(starttime);
        return getTableName(orgTableName, appendTableName);
    }

    public static String getTableName(String orgTableName, String appendTableName) {
        // The suffixed name is returned only when DateBasedTablesUtil reports it available;
        // otherwise the base name is kept.
        String newTableName = orgTableName + appendTableName;
        if (DateBasedTablesUtil.isDateBasedTableAvailable(newTableName)) {
            return newTableName;
        }
        return orgTableName;
    }

    /**
     * Finds if the given starttime and endtime are in the same day
     *
     * @return true if passed start and end times are within the same day
     */
    public static boolean isSingleDayDuration(long starttime, long endtime) {
        // Both times are truncated to midnight, so equal midnights mean the same day, whatever the
        // argument order.
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endtime);
        endCal.set(Calendar.HOUR_OF_DAY, 0);
        endCal.set(Calendar.MINUTE, 0);
        endCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.MILLISECOND, 0);

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(starttime);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        if (endCal.equals(startCal)) {
            return true;
        }
        return false;
    }

    public static String getBetweenCondition(String columnName, Object firstValue, Object secondValue) {
        // Both values are written through toString(), so a null value throws; longs passed here
        // are autoboxed. For example, ("t", 100L, 200L) gives "t BETWEEN 100 AND 200".
        return columnName + " BETWEEN " + firstValue.toString() + " AND " + secondValue.toString();
    }

    public static String getMultiJoinQuery(String query, String whereCondition, boolean isCustomTimeCondition, String timeConditionColumn, String groupByColumn, String orderByColumn, String limitNumber, String[] tablesUsedinQuery, long sTime, long eTime) {
        // Defaults isUnionAll to true.
        return getMultiJoinQuery(query, whereCondition, isCustomTimeCondition, timeConditionColumn, groupByColumn, orderByColumn, limitNumber, tablesUsedinQuery, true, sTime, eTime);
    }

    public static String getMultiJoinQuery(String query, String whereCondition, boolean isCustomTimeCondition, String timeConditionColumn, String groupByColumn, String orderByColumn, String limitNumber, String[] tablesUsedinQuery, long sTime, long eTime, boolean isAlarmQuery) {
        return getMultiJoinQuery(query, whereCondition, isCustomTimeCondition, timeConditionColumn, groupByColumn, orderByColumn, limitNumber, tablesUsedinQuery, true, sTime, eTime, isAlarmQuery);
    }

    public static String getMultiJoinQuery(String query, String whereCondition, boolean isCustomTimeCondition, String timeConditionColumn, String groupByColumn, String orderByColumn, String limitNumber, String[] tablesUsedinQuery, boolean isUnionAll, long sTime, long eTime) {
        // Defaults isAlarmQuery to false.
        return getMultiJoinQuery(query, whereCondition, isCustomTimeCondition, timeConditionColumn, groupByColumn, orderByColumn, limitNumber, tablesUsedinQuery, isUnionAll, sTime, eTime, false);
    }

    /**
     * Builds one query per day of the given range against that day's date based
     * tables and joins them with UNION (ALL).
     */
    public static String getMultiJoinQuery(String query, String whereCondition, boolean isCustomTimeCondition, String timeConditionColumn, String groupByColumn, String orderByColumn, String limitNumber, String[] tablesUsedinQuery, boolean isUnionAll, long sTime, long eTime, boolean isAlarmQuery) {
        // Evaluated on the caller's raw times, before the seconds truncation below.
        boolean isCompleteStartTime = isCompleteDay(sTime, true);
        boolean isCompleteEndTime = isCompleteDay(eTime, false);

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(eTime);
        // For non-alarm queries, seconds and milliseconds are dropped from both bounds before the
        // days are walked; alarm queries keep them.
        if (!isAlarmQuery) {
            endTime.set(Calendar.SECOND, 0);
            endTime.set(Calendar.MILLISECOND, 0);
        }
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(sTime);
        if (!isAlarmQuery) {
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
        }
        StringBuilder queryBuilder = new StringBuilder();
        // Counts every day visited, including skipped ones, so i == 0 only on the range's first
        // day.
        int i = 0;
        boolean addunion = false;
        Calendar tempStartTime = Calendar.getInstance();
        tempStartTime.setTimeInMillis(startTime.getTimeInMillis());
        // The comparison is strict: if the truncated start is not before the end, no part is built
        // and the fallback below runs.
        while (tempStartTime.getTimeInMillis() < endTime.getTimeInMillis()) {
            // A day contributes a part only when the CallDetails lookup for its start passes;
            // skipped days still advance i.
            if (DateBasedTablesUtil.isDateBasedTableAvailable(getTableName("CallDetails", tempStartTime.getTimeInMillis()))) {
                long currentStartTime = tempStartTime.getTimeInMillis();
                // The part runs to the end of the day, clamped to the range end. For example, Wed
                // 00:00 with an end of Wed 15:00 gives Wed 15:00.
                long currentEndTime = getOtherEndTime(currentStartTime, true);
                if (currentEndTime > endTime.getTimeInMillis()) {
                    currentEndTime = endTime.getTimeInMillis();
                }
                String innerQuery = query;
                String innerWhereCondition = whereCondition;
                boolean isWhereConditionAdded = false;
                // The separator goes before every part except the first one appended.
                if (addunion) {
                    if (isUnionAll) {
                        queryBuilder.append(" UNION ALL ");
                    } else {
                        queryBuilder.append(" UNION ");
                    }
                }
                int tableListLength = tablesUsedinQuery.length;
                // Each "%Name%" becomes that day's table name. The time placeholders are replaced
                // inside this loop, so with an empty table array they stay in the query.
                for (int k = 0; k < tableListLength; k++) {
                    String tableName = tablesUsedinQuery[k];
                    String newTableName = getTableName(tableName, currentStartTime);
                    innerQuery = innerQuery.replace("%" + tableName + "%", newTableName);
                    innerQuery = innerQuery.replace(STARTTIME_REPLACE_STRING, String.valueOf(currentStartTime));
                    innerQuery = innerQuery.replace(ENDTIME_REPLACE_STRING, String.valueOf(currentEndTime));
                }
                queryBuilder.append(innerQuery);
                // With a custom time condition, the caller's where condition carries its own time
                // bounds through the placeholders, and no BETWEEN filter is added below.
                if (isCustomTimeCondition && innerWhereCondition != null) {
                    innerWhereCondition = innerWhereCondition.replace(STARTTIME_REPLACE_STRING, String.valueOf(currentStartTime));
                    innerWhereCondition = innerWhereCondition.replace(ENDTIME_REPLACE_STRING, String.valueOf(currentEndTime));
                    if (!isWhereConditionAdded) {
                        queryBuilder.append(" WHERE ");
                        isWhereConditionAdded = true;
                    }
                    queryBuilder.append(innerWhereCondition);
                } else if (innerWhereCondition != null) {
                    innerWhereCondition = innerWhereCondition.replace(STARTTIME_REPLACE_STRING, String.valueOf(currentStartTime));
                    innerWhereCondition = innerWhereCondition.replace(ENDTIME_REPLACE_STRING, String.valueOf(currentEndTime));
                    if (!isWhereConditionAdded) {
                        queryBuilder.append(" WHERE ");
                        isWhereConditionAdded = true;
                    } else {
                        queryBuilder.append(" AND ");
                    }
                    queryBuilder.append(innerWhereCondition);
                }
                // Only the first and last day get a BETWEEN filter; middle days read their whole
                // table.
                if (timeConditionColumn != null) {
                    // For example, Mon 10:30 to Wed 15:00 gives Mon BETWEEN 10:30 and
                    // 23:59:59.999. If both times fall on one day, the filter is simply sTime to
                    // eTime. A start at midnight skips this branch.
                    if (!isCustomTimeCondition && i == 0 && !isCompleteStartTime) {
                        if (!isWhereConditionAdded) {
                            queryBuilder.append(" WHERE ");
                            isWhereConditionAdded = true;
                        } else {
                            queryBuilder.append(" AND ");
                        }
                        if (!isSingleDayDuration(sTime, eTime)) {
                            queryBuilder.append(getBetweenCondition(timeConditionColumn, sTime, getOtherEndTime(sTime, true)));
                        } else {
                            queryBuilder.append(getBetweenCondition(timeConditionColumn, sTime, eTime));
                        }
                    } else if (!isCustomTimeCondition && isSingleDayDuration(currentStartTime, eTime) && !isCompleteEndTime) {
                        if (!isWhereConditionAdded) {
                            queryBuilder.append(" WHERE ");
                            isWhereConditionAdded = true;
                        } else {
                            queryBuilder.append(" AND ");
                        }
                        queryBuilder.append(getBetweenCondition(timeConditionColumn, getOtherEndTime(eTime, false), eTime));
                    }
                }
                // GROUP BY, ORDER BY and LIMIT are appended to each unioned part separately, not
                // once to the whole result.
                if (groupByColumn != null) {
                    queryBuilder.append(" GROUP BY ");
                    queryBuilder.append(groupByColumn);
                }
                if (orderByColumn != null) {
                    queryBuilder.append(" ORDER BY ");
                    queryBuilder.append(orderByColumn);
                }
                if (limitNumber != null) {
                    queryBuilder.append(" LIMIT ");
                    queryBuilder.append(limitNumber);
                }
                addunion = true;
            }
            i++;
            // Moves to the next day's midnight; the default lenient Calendar rolls a day-of-month
            // past the month's end into the next month.
            tempStartTime.set(Calendar.DAY_OF_MONTH, tempStartTime.get(Calendar.DAY_OF_MONTH) + 1);
            tempStartTime.set(Calendar.HOUR_OF_DAY, 0);
            tempStartTime.set(Calendar.MINUTE, 0);
            tempStartTime.set(Calendar.SECOND, 0);
            tempStartTime.set(Calendar.MILLISECOND, 0);
        }
        // When no day produced a part, the query runs once on the base table names, with no time
        // placeholder replacement and no WHERE, GROUP BY, ORDER BY or LIMIT clauses.
        if (!addunion) {
            int noOfTables = tablesUsedinQuery.length;
            String innerQuery = query;
            for (int j = 0; j < noOfTables; j++) {
                String tableName = tablesUsedinQuery[j];
                innerQuery = innerQuery.replace("%" + tableName + "%", tableName);
            }
            queryBuilder.append(innerQuery);
        }
        out.log(Level.FINER, " Query to Return {0}", new Object[]{queryBuilder.toString()});
        return queryBuilder.toString();
    }

}
