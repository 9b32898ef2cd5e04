/*
 * Declares the queries that read aggregated semantic query statistics over a start_time window,
 * one DTO list per grouping shape; a SqlSession supplies the implementing SQL through the static
 * factory.
 */
package com.rallavex.can.mapper.querylog;

import com.rallavex.can.dto.QueryLogDailyAccAgg;
import com.rallavex.can.dto.QueryLogDailyAgg;
import com.rallavex.can.dto.QueryLogDailyAnalysisViewAgg;
import com.rallavex.can.dto.QueryLogDailyDimensionAgg;
import com.rallavex.can.dto.QueryLogDailyMetricAgg;
import com.rallavex.can.dto.QueryLogDailyMetricDimCo;
import com.rallavex.can.dto.QueryLogMinutelyAgg;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

public interface QueryLogMapper {
    /**
     * Unlike every other query here, the end bound is inclusive, so callers pass the last instant
     * to count, not the start of the next period.
     */
    List<QueryLogDailyAgg> selectDailyAgg(String startTimeInclusive, String endTimeInclusive);
    List<QueryLogMinutelyAgg> selectMinutelyAgg(String startTimeInclusive, String endTimeExclusive);

    List<QueryLogDailyMetricAgg> selectDailyMetricAgg(String startTimeInclusive, String endTimeExclusive);

    List<QueryLogDailyDimensionAgg> selectDailyDimensionAgg(String startTimeInclusive, String endTimeExclusive);

    List<QueryLogDailyAnalysisViewAgg> selectDailyAnalysisViewAgg(String startTimeInclusive, String endTimeExclusive);

    List<QueryLogDailyAccAgg> selectDailyAccAgg(String startTimeInclusive, String endTimeExclusive);

    List<QueryLogDailyMetricDimCo> selectDailyMetricDimCo(String startTimeInclusive, String endTimeExclusive);

    /**
     * Delegates to the session's getMapper, so the mapper is bound to that session; type picks
     * which SQL subinterface runs.
     */
    static QueryLogMapper from(SqlSession session, Class<? extends QueryLogMapper> type) {
        return session.getMapper(type);
    }
}
