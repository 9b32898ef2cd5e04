/*
 * Reads daily pre-aggregated query-log statistics about metrics, dimensions, acc values and users,
 * and returns counts, sorted pages, per-day trends and related-item rankings. Each of the four
 * subjects follows one pattern. A count query is paired with a page query whose LIMIT applies only
 * when both limit and offset are given. A default method calls that page query with nulls to fetch
 * every row, and a trend query covers one item. The count and page queries repeat the same
 * filters, grouping and keyword test, so their totals agree only when both get identical
 * arguments. Metric labels come from one shared expression that splits raw names at the first
 * double underscore.
 */
package com.rallavex.can.mapper;

import com.rallavex.can.dto.QueryAccessAnalysisDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface QueryAccessAnalysisMapper {

        /**
         * Lists the origin types found in query_log_stats_daily so they can be offered as filter
         * choices. Null values and values that are empty after trimming are excluded, and DISTINCT
         * collapses duplicates, so each type appears once, in ascending order. No date range
         * applies, so a type recorded on any day is returned. With a blank tenantId the list spans
         * all tenants; with one given it covers only that tenant's rows.
         */
        @Select("""
                        <script>
                        SELECT DISTINCT query_origin_type
                        FROM query_log_stats_daily
                        WHERE query_origin_type IS NOT NULL
                          AND TRIM(query_origin_type) &lt;&gt; ''
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND tenant_id = #{tenantId}
                          </if>
                        ORDER BY query_origin_type
                        </script>
                        """)
        List<String> selectDistinctOriginTypes(@Param("tenantId") String tenantId);

        /**
         * Counts the rows selectMetricsPage would return without paging, by repeating its grouping
         * per tenant and raw metric, its semantic_metric join and its keyword test. The label
         * splits a raw name at the first '__'. For 'sales__sum', LOCATE gives 6 and LEFT(…, 5)
         * yields 'sales', which is looked up by name, while SUBSTRING from 6 keeps '__sum'. A
         * display name 'Sales' therefore gives 'Sales__sum', and without a live match the label
         * equals the raw name. The keyword, lowercased on both sides, may match either form. With
         * no tenant filter the same metric used in two tenants counts twice.
         */
        @Select("""
                        <script>
                        SELECT COUNT(*) FROM (
                          SELECT t.metric
                          FROM (
                            SELECT
                              a.tenant_id AS tenant_id,
                              a.metric AS metric
                            FROM query_log_stats_daily_metric a
                            WHERE a.dt &gt;= #{startDt}
                              AND a.dt &lt;= #{endDt}
                              <if test="tenantId != null and tenantId.trim() != ''">
                                AND a.tenant_id = #{tenantId}
                              </if>
                              <if test="originType != null and originType.trim() != ''">
                                AND a.query_origin_type = #{originType}
                              </if>
                              <if test="hitAccMode != null and hitAccMode == 'HIT'">
                                AND a.hit_acc = TRUE
                              </if>
                              <if test="hitAccMode != null and hitAccMode == 'MISS'">
                                AND a.hit_acc = FALSE
                              </if>
                              <if test="statusList != null and statusList.size() &gt; 0">
                                AND a.status IN
                                <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                                  #{s}
                                </foreach>
                              </if>
                            GROUP BY a.tenant_id, a.metric
                          ) t
                          LEFT JOIN semantic_metric b
                            ON (CASE
                                  WHEN LOCATE('__', t.metric) &gt; 0 THEN LEFT(t.metric, LOCATE('__', t.metric) - 1)
                                  ELSE t.metric
                                END) = b.name
                           AND t.tenant_id = b.tenant_id
                           AND b.is_deleted = FALSE
                          WHERE 1=1
                            <if test="keyword != null and keyword.trim() != ''">
                              AND (
                                LOWER(t.metric) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                                OR LOWER(
                                  CASE
                                    WHEN LOCATE('__', t.metric) &gt; 0 THEN CONCAT(
                                      COALESCE(b.display_name, LEFT(t.metric, LOCATE('__', t.metric) - 1)),
                                      SUBSTRING(t.metric, LOCATE('__', t.metric))
                                    )
                                    ELSE COALESCE(b.display_name, t.metric)
                                  END
                                ) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                              )
                            </if>
                        ) t
                        </script>
                        """)
        long countMetrics(@Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("keyword") String keyword,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList);

        /**
         * Returns one row per tenant and raw metric with usage totals, average cost and
         * bucket-based percentiles. Each percentile is the first bound among 1000, 2000, 3000,
         * 5000 and 10000 ms whose within_* sum alone reaches that share of usage, and 10001 when
         * none does. With usage 100, within_1s 85, within_2s 93 and within_3s 97, p90 is 2000 and
         * p95 is 3000, while p99 is 10001 if within_10s stays below 99. Zero usage yields null
         * percentiles and a null avgCost instead of dividing by zero. Statuses other than SUCCESS
         * or FAIL add to usageCount but to neither split count.
         */
        @Select("""
                        <script>
                        SELECT
                          t.metric AS metric,
                          CASE
                            WHEN LOCATE('__', t.metric) &gt; 0 THEN CONCAT(
                              COALESCE(b.display_name, LEFT(t.metric, LOCATE('__', t.metric) - 1)),
                              SUBSTRING(t.metric, LOCATE('__', t.metric))
                            )
                            ELSE COALESCE(b.display_name, t.metric)
                          END AS displayName,
                          t.usage_count AS usageCount,
                          t.success_count AS successCount,
                          t.failed_count AS failedCount,
                          t.avg_cost AS avgCost,
                          t.max_cost AS maxCost,
                          t.min_cost AS minCost,
                          t.p90_ms AS p90Ms,
                          t.p95_ms AS p95Ms,
                          t.p99_ms AS p99Ms,
                          t.hit_count AS hitCount,
                          t.miss_count AS missCount
                        FROM (
                          SELECT
                            a.tenant_id AS tenant_id,
                            a.metric AS metric,
                            SUM(a.usage_count) AS usage_count,
                            SUM(CASE WHEN a.status = 'SUCCESS' THEN a.usage_count ELSE 0 END) AS success_count,
                            SUM(CASE WHEN a.status = 'FAIL' THEN a.usage_count ELSE 0 END) AS failed_count,
                            SUM(a.total_cost) AS total_cost,
                            CASE WHEN SUM(a.usage_count) = 0 THEN NULL ELSE SUM(a.total_cost) / SUM(a.usage_count) END AS avg_cost,
                            MAX(a.max_cost) AS max_cost,
                            MIN(a.min_cost) AS min_cost,
                            SUM(a.within_1s) AS w1,
                            SUM(a.within_2s) AS w2,
                            SUM(a.within_3s) AS w3,
                            SUM(a.within_5s) AS w5,
                            SUM(a.within_10s) AS w10,
                            SUM(a.over_10s) AS o10,
                            SUM(CASE WHEN a.hit_acc = TRUE THEN a.usage_count ELSE 0 END) AS hit_count,
                            SUM(CASE WHEN a.hit_acc = FALSE THEN a.usage_count ELSE 0 END) AS miss_count,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.90 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.90 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.90 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.90 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.90 THEN 10000
                              ELSE 10001
                            END AS p90_ms,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.95 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.95 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.95 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.95 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.95 THEN 10000
                              ELSE 10001
                            END AS p95_ms,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.99 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.99 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.99 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.99 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.99 THEN 10000
                              ELSE 10001
                            END AS p99_ms
                          FROM query_log_stats_daily_metric a
                          WHERE a.dt &gt;= #{startDt}
                            AND a.dt &lt;= #{endDt}
                            <if test="tenantId != null and tenantId.trim() != ''">
                              AND a.tenant_id = #{tenantId}
                            </if>
                            <if test="originType != null and originType.trim() != ''">
                              AND a.query_origin_type = #{originType}
                            </if>
                            <if test="hitAccMode != null and hitAccMode == 'HIT'">
                              AND a.hit_acc = TRUE
                            </if>
                            <if test="hitAccMode != null and hitAccMode == 'MISS'">
                              AND a.hit_acc = FALSE
                            </if>
                            <if test="statusList != null and statusList.size() &gt; 0">
                              AND a.status IN
                              <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                                #{s}
                              </foreach>
                            </if>
                          GROUP BY a.tenant_id, a.metric
                        ) t
                        LEFT JOIN semantic_metric b
                          ON (CASE
                                WHEN LOCATE('__', t.metric) &gt; 0 THEN LEFT(t.metric, LOCATE('__', t.metric) - 1)
                                ELSE t.metric
                              END) = b.name
                         AND t.tenant_id = b.tenant_id
                         AND b.is_deleted = FALSE
                        WHERE 1=1
                          <if test="keyword != null and keyword.trim() != ''">
                            AND (
                              LOWER(t.metric) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                              OR LOWER(
                                CASE
                                  WHEN LOCATE('__', t.metric) &gt; 0 THEN CONCAT(
                                    COALESCE(b.display_name, LEFT(t.metric, LOCATE('__', t.metric) - 1)),
                                    SUBSTRING(t.metric, LOCATE('__', t.metric))
                                  )
                                  ELSE COALESCE(b.display_name, t.metric)
                                END
                              ) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                            )
                          </if>
                        ORDER BY
                          <choose>
                            <when test="sortBy == 'usageCount'"> t.usage_count </when>
                            <when test="sortBy == 'failedCount'"> t.failed_count </when>
                            <when test="sortBy == 'avgCost'"> t.avg_cost </when>
                            <when test="sortBy == 'maxCost'"> t.max_cost </when>
                            <when test="sortBy == 'minCost'"> t.min_cost </when>
                            <when test="sortBy == 'p90Ms'"> t.p90_ms </when>
                            <when test="sortBy == 'p95Ms'"> t.p95_ms </when>
                            <when test="sortBy == 'p99Ms'"> t.p99_ms </when>
                            <otherwise> t.usage_count </otherwise>
                          </choose>
                          <choose>
                            <when test="sortDir == 'asc'"> ASC </when>
                            <otherwise> DESC </otherwise>
                          </choose>
                          , t.tenant_id, t.metric
                        <if test="limit != null and offset != null">
                          LIMIT #{limit} OFFSET #{offset}
                        </if>
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.MetricStatsRow> selectMetricsPage(@Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("keyword") String keyword,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList,
                        @Param("sortBy") String sortBy,
                        @Param("sortDir") String sortDir,
                        @Param("limit") Integer limit,
                        @Param("offset") Integer offset);

        /**
         * Sorting in the page query accepts only the listed sortBy keys, and any other value,
         * including null, falls back to usage_count. sortDir gives ascending order only for the
         * exact string 'asc'; anything else, including null or 'ASC', sorts descending. Because
         * the sort column is chosen by fixed choose branches and never inserted as text, no caller
         * value reaches the ORDER BY clause. tenant_id and metric follow as tie-breakers, so rows
         * with equal sort keys keep a fixed order and consecutive LIMIT/OFFSET pages over
         * unchanged data neither repeat nor skip rows.
         */
        default List<QueryAccessAnalysisDTO.MetricStatsRow> selectMetricsAll(String startDt, String endDt,
                        String tenantId,
                        String keyword, String originType, String hitAccMode, List<String> statusList, String sortBy,
                        String sortDir) {
                // Passing null for both limit and offset makes the LIMIT tag test false, so the
                // full filtered and sorted result comes back in one list. For the same arguments
                // its size matches countMetrics. Either null alone would also drop LIMIT, because
                // the test requires both values to be present. The positional order here must stay
                // aligned with selectMetricsPage's parameter list, since every argument is a
                // String, or a List of Strings, and a swap would still compile.
                return selectMetricsPage(startDt, endDt, tenantId, keyword, originType, hitAccMode, statusList, sortBy,
                                sortDir, null, null);
        }

        /**
         * Returns one point per day that has rows for the given raw metric within the inclusive
         * date range. Days without rows are absent rather than returned as zero. The metric
         * condition is not optional: a null metric becomes a comparison with NULL and matches no
         * rows. Unlike the page query, it sums across tenants when no tenant is given and does not
         * join semantic_metric. It reports only p95 and p99, using the same bucket rule, with null
         * percentiles and a null avgCost for a day whose usage sums to zero.
         */
        @Select("""
                        <script>
                        SELECT
                          dt AS dt,
                          SUM(usage_count) AS usageCount,
                          SUM(CASE WHEN status = 'SUCCESS' THEN usage_count ELSE 0 END) AS successCount,
                          SUM(CASE WHEN status = 'FAIL' THEN usage_count ELSE 0 END) AS failedCount,
                          CASE WHEN SUM(usage_count) = 0 THEN NULL ELSE SUM(total_cost) / SUM(usage_count) END AS avgCost,
                          CASE
                            WHEN SUM(usage_count) = 0 THEN NULL
                            WHEN SUM(within_1s) &gt;= SUM(usage_count) * 0.95 THEN 1000
                            WHEN SUM(within_2s) &gt;= SUM(usage_count) * 0.95 THEN 2000
                            WHEN SUM(within_3s) &gt;= SUM(usage_count) * 0.95 THEN 3000
                            WHEN SUM(within_5s) &gt;= SUM(usage_count) * 0.95 THEN 5000
                            WHEN SUM(within_10s) &gt;= SUM(usage_count) * 0.95 THEN 10000
                            ELSE 10001
                          END AS p95Ms,
                          CASE
                            WHEN SUM(usage_count) = 0 THEN NULL
                            WHEN SUM(within_1s) &gt;= SUM(usage_count) * 0.99 THEN 1000
                            WHEN SUM(within_2s) &gt;= SUM(usage_count) * 0.99 THEN 2000
                            WHEN SUM(within_3s) &gt;= SUM(usage_count) * 0.99 THEN 3000
                            WHEN SUM(within_5s) &gt;= SUM(usage_count) * 0.99 THEN 5000
                            WHEN SUM(within_10s) &gt;= SUM(usage_count) * 0.99 THEN 10000
                            ELSE 10001
                          END AS p99Ms,
                          SUM(CASE WHEN hit_acc = TRUE THEN usage_count ELSE 0 END) AS hitCount,
                          SUM(CASE WHEN hit_acc = FALSE THEN usage_count ELSE 0 END) AS missCount
                        FROM query_log_stats_daily_metric
                        WHERE dt &gt;= #{startDt}
                          AND dt &lt;= #{endDt}
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND tenant_id = #{tenantId}
                          </if>
                          AND metric = #{metric}
                          <if test="originType != null and originType.trim() != ''">
                            AND query_origin_type = #{originType}
                          </if>
                          <if test="hitAccMode != null and hitAccMode == 'HIT'">
                            AND hit_acc = TRUE
                          </if>
                          <if test="hitAccMode != null and hitAccMode == 'MISS'">
                            AND hit_acc = FALSE
                          </if>
                          <if test="statusList != null and statusList.size() &gt; 0">
                            AND status IN
                            <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                              #{s}
                            </foreach>
                          </if>
                        GROUP BY dt
                        ORDER BY dt
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.MetricTrendPoint> selectMetricTrend(@Param("metric") String metric,
                        @Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList);

        /**
         * Ranks other metrics by how many users they share with the given raw metric in the date
         * range. The IN subquery collects every user with rows for that metric, and the outer
         * query sums those users' rows for all different raw names. The exclusion compares raw
         * names, so 'sales__avg' stays in the result when the metric is 'sales__sum'. Grouping by
         * label merges raw metrics that resolve to the same label. sharedUserCount counts distinct
         * users per label, and ties fall back to summed usage. Only the date range and tenant
         * narrow either side, and topN caps the rows.
         */
        @Select("""
                        <script>
                        SELECT
                          CASE
                            WHEN LOCATE('__', m2.metric) &gt; 0 THEN CONCAT(
                              COALESCE(b.display_name, LEFT(m2.metric, LOCATE('__', m2.metric) - 1)),
                              SUBSTRING(m2.metric, LOCATE('__', m2.metric))
                            )
                            ELSE COALESCE(b.display_name, m2.metric)
                          END AS metric,
                          COUNT(DISTINCT m2.user_id) AS sharedUserCount,
                          SUM(m2.usage_count) AS usageCount
                        FROM query_log_stats_daily_metric m2
                        LEFT JOIN semantic_metric b
                          ON (CASE
                                WHEN LOCATE('__', m2.metric) &gt; 0 THEN LEFT(m2.metric, LOCATE('__', m2.metric) - 1)
                                ELSE m2.metric
                              END) = b.name
                         AND m2.tenant_id = b.tenant_id
                         AND b.is_deleted = FALSE
                        WHERE m2.dt &gt;= #{startDt}
                          AND m2.dt &lt;= #{endDt}
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND m2.tenant_id = #{tenantId}
                          </if>
                          AND m2.metric &lt;&gt; #{metric}
                          AND m2.user_id IN (
                            SELECT DISTINCT m1.user_id
                            FROM query_log_stats_daily_metric m1
                            WHERE m1.dt &gt;= #{startDt}
                              AND m1.dt &lt;= #{endDt}
                              <if test="tenantId != null and tenantId.trim() != ''">
                                AND m1.tenant_id = #{tenantId}
                              </if>
                              AND m1.metric = #{metric}
                          )
                        GROUP BY
                          CASE
                            WHEN LOCATE('__', m2.metric) &gt; 0 THEN CONCAT(
                              COALESCE(b.display_name, LEFT(m2.metric, LOCATE('__', m2.metric) - 1)),
                              SUBSTRING(m2.metric, LOCATE('__', m2.metric))
                            )
                            ELSE COALESCE(b.display_name, m2.metric)
                          END
                        ORDER BY sharedUserCount DESC, usageCount DESC
                        LIMIT #{topN}
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.RelatedMetricRow> selectRelatedMetricsByUsers(@Param("metric") String metric,
                        @Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("topN") int topN);

        /**
         * Counts the rows selectDimensionsPage would return, with the same grouping per tenant and
         * dimension and the same keyword test. The join matches the dimension name exactly, with
         * no '__' splitting. is_deleted = FALSE sits in the ON clause, so a dimension without a
         * live definition still yields a row, with null in b.display_name, instead of being
         * dropped. A keyword can match such a row only through its raw name, because LOWER of null
         * is null and the LIKE then fails. Filters for origin type, hit mode and status behave as
         * in countMetrics.
         */
        @Select("""
                        <script>
                        SELECT COUNT(*) FROM (
                          SELECT t.dimension
                          FROM (
                            SELECT
                              a.tenant_id AS tenant_id,
                              a.dimension AS dimension
                            FROM query_log_stats_daily_dimension a
                            WHERE a.dt &gt;= #{startDt}
                              AND a.dt &lt;= #{endDt}
                              <if test="tenantId != null and tenantId.trim() != ''">
                                AND a.tenant_id = #{tenantId}
                              </if>
                              <if test="originType != null and originType.trim() != ''">
                                AND a.query_origin_type = #{originType}
                              </if>
                              <if test="hitAccMode != null and hitAccMode == 'HIT'">
                                AND a.hit_acc = TRUE
                              </if>
                              <if test="hitAccMode != null and hitAccMode == 'MISS'">
                                AND a.hit_acc = FALSE
                              </if>
                              <if test="statusList != null and statusList.size() &gt; 0">
                                AND a.status IN
                                <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                                  #{s}
                                </foreach>
                              </if>
                            GROUP BY a.tenant_id, a.dimension
                          ) t
                          LEFT JOIN semantic_dimension b ON t.dimension = b.name AND t.tenant_id = b.tenant_id AND b.is_deleted = FALSE
                          WHERE 1=1
                            <if test="keyword != null and keyword.trim() != ''">
                              AND (LOWER(t.dimension) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                                   OR LOWER(b.display_name) LIKE CONCAT('%', LOWER(#{keyword}), '%'))
                            </if>
                        ) t
                        </script>
                        """)
        long countDimensions(@Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("keyword") String keyword,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList);

        /**
         * Uses the same aggregation, percentile rule, filters and sort options as
         * selectMetricsPage, but groups per tenant and dimension. displayName is the joined
         * display_name itself, so it is null when no live semantic_dimension row exists, whereas
         * the metric query falls back to the raw name. avg_cost is computed from summed totals,
         * not by averaging daily averages. Two days with usage 3 and 1 and total_cost 600 and 200
         * give 800 / 4 = 200. Ties after the chosen sort key are broken by tenant_id and then by
         * dimension.
         */
        @Select("""
                        <script>
                        SELECT
                          t.dimension AS dimension,
                          b.display_name AS displayName,
                          t.usage_count AS usageCount,
                          t.success_count AS successCount,
                          t.failed_count AS failedCount,
                          t.avg_cost AS avgCost,
                          t.max_cost AS maxCost,
                          t.min_cost AS minCost,
                          t.p90_ms AS p90Ms,
                          t.p95_ms AS p95Ms,
                          t.p99_ms AS p99Ms,
                          t.hit_count AS hitCount,
                          t.miss_count AS missCount
                        FROM (
                          SELECT
                            a.tenant_id AS tenant_id,
                            a.dimension AS dimension,
                            SUM(a.usage_count) AS usage_count,
                            SUM(CASE WHEN a.status = 'SUCCESS' THEN a.usage_count ELSE 0 END) AS success_count,
                            SUM(CASE WHEN a.status = 'FAIL' THEN a.usage_count ELSE 0 END) AS failed_count,
                            SUM(a.total_cost) AS total_cost,
                            CASE WHEN SUM(a.usage_count) = 0 THEN NULL ELSE SUM(a.total_cost) / SUM(a.usage_count) END AS avg_cost,
                            MAX(a.max_cost) AS max_cost,
                            MIN(a.min_cost) AS min_cost,
                            SUM(a.within_1s) AS w1,
                            SUM(a.within_2s) AS w2,
                            SUM(a.within_3s) AS w3,
                            SUM(a.within_5s) AS w5,
                            SUM(a.within_10s) AS w10,
                            SUM(a.over_10s) AS o10,
                            SUM(CASE WHEN a.hit_acc = TRUE THEN a.usage_count ELSE 0 END) AS hit_count,
                            SUM(CASE WHEN a.hit_acc = FALSE THEN a.usage_count ELSE 0 END) AS miss_count,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.90 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.90 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.90 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.90 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.90 THEN 10000
                              ELSE 10001
                            END AS p90_ms,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.95 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.95 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.95 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.95 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.95 THEN 10000
                              ELSE 10001
                            END AS p95_ms,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.99 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.99 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.99 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.99 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.99 THEN 10000
                              ELSE 10001
                            END AS p99_ms
                          FROM query_log_stats_daily_dimension a
                          WHERE a.dt &gt;= #{startDt}
                            AND a.dt &lt;= #{endDt}
                            <if test="tenantId != null and tenantId.trim() != ''">
                              AND a.tenant_id = #{tenantId}
                            </if>
                            <if test="originType != null and originType.trim() != ''">
                              AND a.query_origin_type = #{originType}
                            </if>
                            <if test="hitAccMode != null and hitAccMode == 'HIT'">
                              AND a.hit_acc = TRUE
                            </if>
                            <if test="hitAccMode != null and hitAccMode == 'MISS'">
                              AND a.hit_acc = FALSE
                            </if>
                            <if test="statusList != null and statusList.size() &gt; 0">
                              AND a.status IN
                              <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                                #{s}
                              </foreach>
                            </if>
                          GROUP BY a.tenant_id, a.dimension
                        ) t
                        LEFT JOIN semantic_dimension b ON t.dimension = b.name AND t.tenant_id = b.tenant_id AND b.is_deleted = FALSE
                        WHERE 1=1
                          <if test="keyword != null and keyword.trim() != ''">
                            AND (LOWER(t.dimension) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                                 OR LOWER(b.display_name) LIKE CONCAT('%', LOWER(#{keyword}), '%'))
                          </if>
                        ORDER BY
                          <choose>
                            <when test="sortBy == 'usageCount'"> t.usage_count </when>
                            <when test="sortBy == 'failedCount'"> t.failed_count </when>
                            <when test="sortBy == 'avgCost'"> t.avg_cost </when>
                            <when test="sortBy == 'maxCost'"> t.max_cost </when>
                            <when test="sortBy == 'minCost'"> t.min_cost </when>
                            <when test="sortBy == 'p90Ms'"> t.p90_ms </when>
                            <when test="sortBy == 'p95Ms'"> t.p95_ms </when>
                            <when test="sortBy == 'p99Ms'"> t.p99_ms </when>
                            <otherwise> t.usage_count </otherwise>
                          </choose>
                          <choose>
                            <when test="sortDir == 'asc'"> ASC </when>
                            <otherwise> DESC </otherwise>
                          </choose>
                          , t.tenant_id, t.dimension
                        <if test="limit != null and offset != null">
                          LIMIT #{limit} OFFSET #{offset}
                        </if>
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.DimensionStatsRow> selectDimensionsPage(@Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("keyword") String keyword,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList,
                        @Param("sortBy") String sortBy,
                        @Param("sortDir") String sortDir,
                        @Param("limit") Integer limit,
                        @Param("offset") Integer offset);

        /**
         * Returns every dimension row that matches the filters, in the same order the paged query
         * would use, by calling selectDimensionsPage without limit and offset. Its size equals
         * countDimensions for the same arguments when the data does not change between the two
         * calls. The result is held entirely in memory, so its size follows directly from the date
         * range and filters given.
         */
        default List<QueryAccessAnalysisDTO.DimensionStatsRow> selectDimensionsAll(String startDt, String endDt,
                        String tenantId, String keyword, String originType, String hitAccMode, List<String> statusList,
                        String sortBy, String sortDir) {
                // Limit and offset are the last two parameters of selectDimensionsPage and are
                // passed as null so that the LIMIT tag, which needs both, is left out. The other
                // arguments keep the page query's positional order.
                return selectDimensionsPage(startDt, endDt, tenantId, keyword, originType, hitAccMode, statusList,
                                sortBy, sortDir, null, null);
        }

        /**
         * Returns one point per day for the given dimension name over the inclusive date range,
         * summing across tenants when tenantId is blank. Days without rows do not appear. Like the
         * other trend queries, it gives p95 and p99 but no p90. hitCount and missCount split usage
         * by hit_acc TRUE and FALSE. A hitAccMode of 'HIT' therefore leaves missCount at zero on
         * every returned day, because its filter removes the FALSE rows before summing. A null
         * dimension matches no rows.
         */
        @Select("""
                        <script>
                        SELECT
                          dt AS dt,
                          SUM(usage_count) AS usageCount,
                          SUM(CASE WHEN status = 'SUCCESS' THEN usage_count ELSE 0 END) AS successCount,
                          SUM(CASE WHEN status = 'FAIL' THEN usage_count ELSE 0 END) AS failedCount,
                          CASE WHEN SUM(usage_count) = 0 THEN NULL ELSE SUM(total_cost) / SUM(usage_count) END AS avgCost,
                          CASE
                            WHEN SUM(usage_count) = 0 THEN NULL
                            WHEN SUM(within_1s) &gt;= SUM(usage_count) * 0.95 THEN 1000
                            WHEN SUM(within_2s) &gt;= SUM(usage_count) * 0.95 THEN 2000
                            WHEN SUM(within_3s) &gt;= SUM(usage_count) * 0.95 THEN 3000
                            WHEN SUM(within_5s) &gt;= SUM(usage_count) * 0.95 THEN 5000
                            WHEN SUM(within_10s) &gt;= SUM(usage_count) * 0.95 THEN 10000
                            ELSE 10001
                          END AS p95Ms,
                          CASE
                            WHEN SUM(usage_count) = 0 THEN NULL
                            WHEN SUM(within_1s) &gt;= SUM(usage_count) * 0.99 THEN 1000
                            WHEN SUM(within_2s) &gt;= SUM(usage_count) * 0.99 THEN 2000
                            WHEN SUM(within_3s) &gt;= SUM(usage_count) * 0.99 THEN 3000
                            WHEN SUM(within_5s) &gt;= SUM(usage_count) * 0.99 THEN 5000
                            WHEN SUM(within_10s) &gt;= SUM(usage_count) * 0.99 THEN 10000
                            ELSE 10001
                          END AS p99Ms,
                          SUM(CASE WHEN hit_acc = TRUE THEN usage_count ELSE 0 END) AS hitCount,
                          SUM(CASE WHEN hit_acc = FALSE THEN usage_count ELSE 0 END) AS missCount
                        FROM query_log_stats_daily_dimension
                        WHERE dt &gt;= #{startDt}
                          AND dt &lt;= #{endDt}
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND tenant_id = #{tenantId}
                          </if>
                          AND dimension = #{dimension}
                          <if test="originType != null and originType.trim() != ''">
                            AND query_origin_type = #{originType}
                          </if>
                          <if test="hitAccMode != null and hitAccMode == 'HIT'">
                            AND hit_acc = TRUE
                          </if>
                          <if test="hitAccMode != null and hitAccMode == 'MISS'">
                            AND hit_acc = FALSE
                          </if>
                          <if test="statusList != null and statusList.size() &gt; 0">
                            AND status IN
                            <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                              #{s}
                            </foreach>
                          </if>
                        GROUP BY dt
                        ORDER BY dt
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.DimensionTrendPoint> selectDimensionTrend(@Param("dimension") String dimension,
                        @Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList);

        /**
         * Counts the rows selectAccPage would return; acc queries take no hitAccMode, so no hit
         * filter applies. The lookup subquery groups semantic_accelerate_mt by tenant and guid,
         * leaving at most one row per pair, so the LEFT JOIN cannot multiply counted rows. Each
         * candidate label is name, else display_name, else the guid when both are null or empty.
         * The greatest candidate in string order wins, so a guid with two rows labelled 'Alpha'
         * and 'Beta' resolves to 'Beta'. Rows with a null guid are skipped. The keyword matches
         * the raw acc or that resolved name.
         */
        @Select("""
                        <script>
                        SELECT COUNT(*) FROM (
                          SELECT t.acc
                          FROM (
                            SELECT
                              a.tenant_id AS tenant_id,
                              a.acc AS acc
                            FROM query_log_stats_daily_acc a
                            WHERE a.dt &gt;= #{startDt}
                              AND a.dt &lt;= #{endDt}
                              <if test="tenantId != null and tenantId.trim() != ''">
                                AND a.tenant_id = #{tenantId}
                              </if>
                              <if test="originType != null and originType.trim() != ''">
                                AND a.query_origin_type = #{originType}
                              </if>
                              <if test="statusList != null and statusList.size() &gt; 0">
                                AND a.status IN
                                <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                                  #{s}
                                </foreach>
                              </if>
                            GROUP BY a.tenant_id, a.acc
                          ) t
                          LEFT JOIN (
                            SELECT
                              tenant_id,
                              guid,
                              MAX(COALESCE(NULLIF(name, ''), NULLIF(display_name, ''), guid)) AS name
                            FROM semantic_accelerate_mt
                            WHERE guid IS NOT NULL
                            GROUP BY tenant_id, guid
                          ) b ON t.acc = b.guid AND t.tenant_id = b.tenant_id
                          WHERE 1=1
                            <if test="keyword != null and keyword.trim() != ''">
                              AND (LOWER(t.acc) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                                   OR LOWER(b.name) LIKE CONCAT('%', LOWER(#{keyword}), '%'))
                            </if>
                        ) t
                        </script>
                        """)
        long countAcc(@Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("keyword") String keyword,
                        @Param("originType") String originType,
                        @Param("statusList") List<String> statusList);

        /**
         * Returns one row per tenant and acc value with the same usage, cost and percentile
         * columns as the metric page, but without hit and miss counts. displayName is null only
         * when no lookup row exists for that guid and tenant. When a row exists but both of its
         * name fields are empty or null, the guid itself is shown. With name '' and display_name
         * 'Fast', NULLIF turns the empty name into null and COALESCE picks 'Fast'. Sorting uses
         * the same keys and fallbacks as the other page queries, with tenant_id and acc as
         * tie-breakers.
         */
        @Select("""
                        <script>
                        SELECT
                          t.acc AS acc,
                          b.name AS displayName,
                          t.usage_count AS usageCount,
                          t.success_count AS successCount,
                          t.failed_count AS failedCount,
                          t.avg_cost AS avgCost,
                          t.max_cost AS maxCost,
                          t.min_cost AS minCost,
                          t.p90_ms AS p90Ms,
                          t.p95_ms AS p95Ms,
                          t.p99_ms AS p99Ms
                        FROM (
                          SELECT
                            a.tenant_id AS tenant_id,
                            a.acc AS acc,
                            SUM(a.usage_count) AS usage_count,
                            SUM(CASE WHEN a.status = 'SUCCESS' THEN a.usage_count ELSE 0 END) AS success_count,
                            SUM(CASE WHEN a.status = 'FAIL' THEN a.usage_count ELSE 0 END) AS failed_count,
                            SUM(a.total_cost) AS total_cost,
                            CASE WHEN SUM(a.usage_count) = 0 THEN NULL ELSE SUM(a.total_cost) / SUM(a.usage_count) END AS avg_cost,
                            MAX(a.max_cost) AS max_cost,
                            MIN(a.min_cost) AS min_cost,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.90 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.90 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.90 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.90 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.90 THEN 10000
                              ELSE 10001
                            END AS p90_ms,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.95 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.95 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.95 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.95 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.95 THEN 10000
                              ELSE 10001
                            END AS p95_ms,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.99 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.99 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.99 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.99 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.99 THEN 10000
                              ELSE 10001
                            END AS p99_ms
                          FROM query_log_stats_daily_acc a
                          WHERE a.dt &gt;= #{startDt}
                            AND a.dt &lt;= #{endDt}
                            <if test="tenantId != null and tenantId.trim() != ''">
                              AND a.tenant_id = #{tenantId}
                            </if>
                            <if test="originType != null and originType.trim() != ''">
                              AND a.query_origin_type = #{originType}
                            </if>
                            <if test="statusList != null and statusList.size() &gt; 0">
                              AND a.status IN
                              <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                                #{s}
                              </foreach>
                            </if>
                          GROUP BY a.tenant_id, a.acc
                        ) t
                        LEFT JOIN (
                          SELECT
                            tenant_id,
                            guid,
                            MAX(COALESCE(NULLIF(name, ''), NULLIF(display_name, ''), guid)) AS name
                          FROM semantic_accelerate_mt
                          WHERE guid IS NOT NULL
                          GROUP BY tenant_id, guid
                        ) b ON t.acc = b.guid AND t.tenant_id = b.tenant_id
                        WHERE 1=1
                          <if test="keyword != null and keyword.trim() != ''">
                            AND (LOWER(t.acc) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                                 OR LOWER(b.name) LIKE CONCAT('%', LOWER(#{keyword}), '%'))
                          </if>
                        ORDER BY
                          <choose>
                            <when test="sortBy == 'usageCount'"> t.usage_count </when>
                            <when test="sortBy == 'failedCount'"> t.failed_count </when>
                            <when test="sortBy == 'avgCost'"> t.avg_cost </when>
                            <when test="sortBy == 'maxCost'"> t.max_cost </when>
                            <when test="sortBy == 'minCost'"> t.min_cost </when>
                            <when test="sortBy == 'p90Ms'"> t.p90_ms </when>
                            <when test="sortBy == 'p95Ms'"> t.p95_ms </when>
                            <when test="sortBy == 'p99Ms'"> t.p99_ms </when>
                            <otherwise> t.usage_count </otherwise>
                          </choose>
                          <choose>
                            <when test="sortDir == 'asc'"> ASC </when>
                            <otherwise> DESC </otherwise>
                          </choose>
                          , t.tenant_id, t.acc
                        <if test="limit != null and offset != null">
                          LIMIT #{limit} OFFSET #{offset}
                        </if>
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.AccStatsRow> selectAccPage(@Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("keyword") String keyword,
                        @Param("originType") String originType,
                        @Param("statusList") List<String> statusList,
                        @Param("sortBy") String sortBy,
                        @Param("sortDir") String sortDir,
                        @Param("limit") Integer limit,
                        @Param("offset") Integer offset);

        /**
         * Fetches all acc rows without paging. It takes no hit mode because selectAccPage has
         * none, so the filters available here are date range, tenant, keyword, origin type and
         * status list.
         */
        default List<QueryAccessAnalysisDTO.AccStatsRow> selectAccAll(String startDt, String endDt, String tenantId,
                        String keyword, String originType, List<String> statusList, String sortBy, String sortDir) {
                // Null limit and offset leave out the LIMIT clause; the sort order stays the same
                // as in paged calls, so this list is the concatenation of all pages.
                return selectAccPage(startDt, endDt, tenantId, keyword, originType, statusList, sortBy, sortDir,
                                null, null);
        }

        /**
         * Returns one point per day for the given acc value over the inclusive date range, summing
         * across tenants when tenantId is blank. It has no hit or miss columns, and no hit filter
         * can be passed. Percentiles use the same bucket rule as the page query, restricted to p95
         * and p99, and are null, like avgCost, on a day whose usage sums to zero. An empty or null
         * statusList keeps every status, and a null acc matches no rows.
         */
        @Select("""
                        <script>
                        SELECT
                          dt AS dt,
                          SUM(usage_count) AS usageCount,
                          SUM(CASE WHEN status = 'SUCCESS' THEN usage_count ELSE 0 END) AS successCount,
                          SUM(CASE WHEN status = 'FAIL' THEN usage_count ELSE 0 END) AS failedCount,
                          CASE WHEN SUM(usage_count) = 0 THEN NULL ELSE SUM(total_cost) / SUM(usage_count) END AS avgCost,
                          CASE
                            WHEN SUM(usage_count) = 0 THEN NULL
                            WHEN SUM(within_1s) &gt;= SUM(usage_count) * 0.95 THEN 1000
                            WHEN SUM(within_2s) &gt;= SUM(usage_count) * 0.95 THEN 2000
                            WHEN SUM(within_3s) &gt;= SUM(usage_count) * 0.95 THEN 3000
                            WHEN SUM(within_5s) &gt;= SUM(usage_count) * 0.95 THEN 5000
                            WHEN SUM(within_10s) &gt;= SUM(usage_count) * 0.95 THEN 10000
                            ELSE 10001
                          END AS p95Ms,
                          CASE
                            WHEN SUM(usage_count) = 0 THEN NULL
                            WHEN SUM(within_1s) &gt;= SUM(usage_count) * 0.99 THEN 1000
                            WHEN SUM(within_2s) &gt;= SUM(usage_count) * 0.99 THEN 2000
                            WHEN SUM(within_3s) &gt;= SUM(usage_count) * 0.99 THEN 3000
                            WHEN SUM(within_5s) &gt;= SUM(usage_count) * 0.99 THEN 5000
                            WHEN SUM(within_10s) &gt;= SUM(usage_count) * 0.99 THEN 10000
                            ELSE 10001
                          END AS p99Ms
                        FROM query_log_stats_daily_acc
                        WHERE dt &gt;= #{startDt}
                          AND dt &lt;= #{endDt}
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND tenant_id = #{tenantId}
                          </if>
                          AND acc = #{acc}
                          <if test="originType != null and originType.trim() != ''">
                            AND query_origin_type = #{originType}
                          </if>
                          <if test="statusList != null and statusList.size() &gt; 0">
                            AND status IN
                            <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                              #{s}
                            </foreach>
                          </if>
                        GROUP BY dt
                        ORDER BY dt
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.AccTrendPoint> selectAccTrend(@Param("acc") String acc,
                        @Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("originType") String originType,
                        @Param("statusList") List<String> statusList);

        /**
         * Counts the rows selectUsersPage would return. Grouping is by user_id alone, not by
         * tenant, so a user with rows in two tenants counts once when no tenant filter is given.
         * The join to cip_user matches on user_id only, without a tenant condition. The keyword is
         * compared, lowercased, against the user_id and the joined username. A user with no
         * cip_user row can therefore be found only by id, since a null username never satisfies
         * the LIKE.
         */
        @Select("""
                        <script>
                        SELECT COUNT(*) FROM (
                          SELECT t.user_id
                          FROM (
                            SELECT
                              a.user_id AS user_id
                            FROM query_log_stats_daily a
                            WHERE a.dt &gt;= #{startDt}
                              AND a.dt &lt;= #{endDt}
                              <if test="tenantId != null and tenantId.trim() != ''">
                                AND a.tenant_id = #{tenantId}
                              </if>
                              <if test="originType != null and originType.trim() != ''">
                                AND a.query_origin_type = #{originType}
                              </if>
                              <if test="hitAccMode != null and hitAccMode == 'HIT'">
                                AND a.hit_acc = TRUE
                              </if>
                              <if test="hitAccMode != null and hitAccMode == 'MISS'">
                                AND a.hit_acc = FALSE
                              </if>
                              <if test="statusList != null and statusList.size() &gt; 0">
                                AND a.status IN
                                <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                                  #{s}
                                </foreach>
                              </if>
                            GROUP BY a.user_id
                          ) t
                          LEFT JOIN cip_user b ON t.user_id = b.user_id
                          WHERE 1=1
                            <if test="keyword != null and keyword.trim() != ''">
                              AND (LOWER(t.user_id) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                                   OR LOWER(b.username) LIKE CONCAT('%', LOWER(#{keyword}), '%'))
                            </if>
                        ) t
                        </script>
                        """)
        long countUsers(@Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("keyword") String keyword,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList);

        /**
         * Returns one row per user with usage totals, cost statistics, percentiles, and hit and
         * miss counts. These are summed over all tenants unless tenantId narrows the rows.
         * displayName is the joined username and is null when cip_user has no row for the id. The
         * percentile rule and the null handling for zero usage match the metric page. The only
         * tie-breaker is user_id, which is enough for a stable order here because each user_id
         * appears once after grouping.
         */
        @Select("""
                        <script>
                        SELECT
                          t.user_id AS userId,
                          b.username AS displayName,
                          t.usage_count AS usageCount,
                          t.success_count AS successCount,
                          t.failed_count AS failedCount,
                          t.avg_cost AS avgCost,
                          t.max_cost AS maxCost,
                          t.min_cost AS minCost,
                          t.p90_ms AS p90Ms,
                          t.p95_ms AS p95Ms,
                          t.p99_ms AS p99Ms,
                          t.hit_count AS hitCount,
                          t.miss_count AS missCount
                        FROM (
                          SELECT
                            a.user_id AS user_id,
                            SUM(a.usage_count) AS usage_count,
                            SUM(CASE WHEN a.status = 'SUCCESS' THEN a.usage_count ELSE 0 END) AS success_count,
                            SUM(CASE WHEN a.status = 'FAIL' THEN a.usage_count ELSE 0 END) AS failed_count,
                            SUM(a.total_cost) AS total_cost,
                            CASE WHEN SUM(a.usage_count) = 0 THEN NULL ELSE SUM(a.total_cost) / SUM(a.usage_count) END AS avg_cost,
                            MAX(a.max_cost) AS max_cost,
                            MIN(a.min_cost) AS min_cost,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.90 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.90 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.90 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.90 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.90 THEN 10000
                              ELSE 10001
                            END AS p90_ms,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.95 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.95 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.95 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.95 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.95 THEN 10000
                              ELSE 10001
                            END AS p95_ms,
                            CASE
                              WHEN SUM(a.usage_count) = 0 THEN NULL
                              WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.99 THEN 1000
                              WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.99 THEN 2000
                              WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.99 THEN 3000
                              WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.99 THEN 5000
                              WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.99 THEN 10000
                              ELSE 10001
                            END AS p99_ms,
                            SUM(CASE WHEN a.hit_acc = TRUE THEN a.usage_count ELSE 0 END) AS hit_count,
                            SUM(CASE WHEN a.hit_acc = FALSE THEN a.usage_count ELSE 0 END) AS miss_count
                          FROM query_log_stats_daily a
                          WHERE a.dt &gt;= #{startDt}
                            AND a.dt &lt;= #{endDt}
                            <if test="tenantId != null and tenantId.trim() != ''">
                              AND a.tenant_id = #{tenantId}
                            </if>
                            <if test="originType != null and originType.trim() != ''">
                              AND a.query_origin_type = #{originType}
                            </if>
                            <if test="hitAccMode != null and hitAccMode == 'HIT'">
                              AND a.hit_acc = TRUE
                            </if>
                            <if test="hitAccMode != null and hitAccMode == 'MISS'">
                              AND a.hit_acc = FALSE
                            </if>
                            <if test="statusList != null and statusList.size() &gt; 0">
                              AND a.status IN
                              <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                                #{s}
                              </foreach>
                            </if>
                          GROUP BY a.user_id
                        ) t
                        LEFT JOIN cip_user b ON t.user_id = b.user_id
                        WHERE 1=1
                          <if test="keyword != null and keyword.trim() != ''">
                            AND (LOWER(t.user_id) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                                 OR LOWER(b.username) LIKE CONCAT('%', LOWER(#{keyword}), '%'))
                          </if>
                        ORDER BY
                          <choose>
                            <when test="sortBy == 'usageCount'"> t.usage_count </when>
                            <when test="sortBy == 'failedCount'"> t.failed_count </when>
                            <when test="sortBy == 'avgCost'"> t.avg_cost </when>
                            <when test="sortBy == 'maxCost'"> t.max_cost </when>
                            <when test="sortBy == 'minCost'"> t.min_cost </when>
                            <when test="sortBy == 'p90Ms'"> t.p90_ms </when>
                            <when test="sortBy == 'p95Ms'"> t.p95_ms </when>
                            <when test="sortBy == 'p99Ms'"> t.p99_ms </when>
                            <otherwise> t.usage_count </otherwise>
                          </choose>
                          <choose>
                            <when test="sortDir == 'asc'"> ASC </when>
                            <otherwise> DESC </otherwise>
                          </choose>
                          , t.user_id
                        <if test="limit != null and offset != null">
                          LIMIT #{limit} OFFSET #{offset}
                        </if>
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.UserStatsRow> selectUsersPage(@Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("keyword") String keyword,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList,
                        @Param("sortBy") String sortBy,
                        @Param("sortDir") String sortDir,
                        @Param("limit") Integer limit,
                        @Param("offset") Integer offset);

        /**
         * Fetches every matching user row in page order by delegating with null limit and offset.
         * The hit mode, status and keyword filters behave exactly as in selectUsersPage.
         */
        default List<QueryAccessAnalysisDTO.UserStatsRow> selectUsersAll(String startDt, String endDt, String tenantId,
                        String keyword, String originType, String hitAccMode, List<String> statusList, String sortBy,
                        String sortDir) {
                // Both trailing nulls are required for the LIMIT tag to drop out; the arguments
                // before them follow selectUsersPage's declared order.
                return selectUsersPage(startDt, endDt, tenantId, keyword, originType, hitAccMode, statusList, sortBy,
                                sortDir, null, null);
        }

        /**
         * Returns one point per day for one user over the inclusive date range. The days appear in
         * ascending order, and only days that have rows are included. The userId condition always
         * applies and matches the stored id exactly. A blank tenantId sums that user's rows across
         * all tenants. Percentiles are limited to p95 and p99. hitCount and missCount add up to
         * usageCount only when every row has hit_acc set to TRUE or FALSE, since rows with a null
         * hit_acc fall into neither sum.
         */
        @Select("""
                        <script>
                        SELECT
                          dt AS dt,
                          SUM(usage_count) AS usageCount,
                          SUM(CASE WHEN status = 'SUCCESS' THEN usage_count ELSE 0 END) AS successCount,
                          SUM(CASE WHEN status = 'FAIL' THEN usage_count ELSE 0 END) AS failedCount,
                          CASE WHEN SUM(usage_count) = 0 THEN NULL ELSE SUM(total_cost) / SUM(usage_count) END AS avgCost,
                          CASE
                            WHEN SUM(usage_count) = 0 THEN NULL
                            WHEN SUM(within_1s) &gt;= SUM(usage_count) * 0.95 THEN 1000
                            WHEN SUM(within_2s) &gt;= SUM(usage_count) * 0.95 THEN 2000
                            WHEN SUM(within_3s) &gt;= SUM(usage_count) * 0.95 THEN 3000
                            WHEN SUM(within_5s) &gt;= SUM(usage_count) * 0.95 THEN 5000
                            WHEN SUM(within_10s) &gt;= SUM(usage_count) * 0.95 THEN 10000
                            ELSE 10001
                          END AS p95Ms,
                          CASE
                            WHEN SUM(usage_count) = 0 THEN NULL
                            WHEN SUM(within_1s) &gt;= SUM(usage_count) * 0.99 THEN 1000
                            WHEN SUM(within_2s) &gt;= SUM(usage_count) * 0.99 THEN 2000
                            WHEN SUM(within_3s) &gt;= SUM(usage_count) * 0.99 THEN 3000
                            WHEN SUM(within_5s) &gt;= SUM(usage_count) * 0.99 THEN 5000
                            WHEN SUM(within_10s) &gt;= SUM(usage_count) * 0.99 THEN 10000
                            ELSE 10001
                          END AS p99Ms,
                          SUM(CASE WHEN hit_acc = TRUE THEN usage_count ELSE 0 END) AS hitCount,
                          SUM(CASE WHEN hit_acc = FALSE THEN usage_count ELSE 0 END) AS missCount
                        FROM query_log_stats_daily
                        WHERE dt &gt;= #{startDt}
                          AND dt &lt;= #{endDt}
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND tenant_id = #{tenantId}
                          </if>
                          AND user_id = #{userId}
                          <if test="originType != null and originType.trim() != ''">
                            AND query_origin_type = #{originType}
                          </if>
                          <if test="hitAccMode != null and hitAccMode == 'HIT'">
                            AND hit_acc = TRUE
                          </if>
                          <if test="hitAccMode != null and hitAccMode == 'MISS'">
                            AND hit_acc = FALSE
                          </if>
                          <if test="statusList != null and statusList.size() &gt; 0">
                            AND status IN
                            <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                              #{s}
                            </foreach>
                          </if>
                        GROUP BY dt
                        ORDER BY dt
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.UserTrendPoint> selectUserTrend(@Param("userId") String userId,
                        @Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList);

        /**
         * Lists the most-used metrics for one user, grouped by label so that raw metrics resolving
         * to the same label are merged into a single row. The semantic_metric join runs before
         * grouping, using the part of the name before '__' and the row's own tenant. failedCount
         * counts usage on FAIL rows, and p95Ms uses the bucket rule over the merged rows. No hit
         * mode or keyword is accepted, and topN caps the result after sorting by summed usage.
         */
        @Select("""
                        <script>
                        SELECT
                          CASE
                            WHEN LOCATE('__', a.metric) &gt; 0 THEN CONCAT(
                              COALESCE(b.display_name, LEFT(a.metric, LOCATE('__', a.metric) - 1)),
                              SUBSTRING(a.metric, LOCATE('__', a.metric))
                            )
                            ELSE COALESCE(b.display_name, a.metric)
                          END AS metric,
                          SUM(a.usage_count) AS usageCount,
                          SUM(CASE WHEN a.status = 'FAIL' THEN a.usage_count ELSE 0 END) AS failedCount,
                          CASE
                            WHEN SUM(a.usage_count) = 0 THEN NULL
                            WHEN SUM(a.within_1s) &gt;= SUM(a.usage_count) * 0.95 THEN 1000
                            WHEN SUM(a.within_2s) &gt;= SUM(a.usage_count) * 0.95 THEN 2000
                            WHEN SUM(a.within_3s) &gt;= SUM(a.usage_count) * 0.95 THEN 3000
                            WHEN SUM(a.within_5s) &gt;= SUM(a.usage_count) * 0.95 THEN 5000
                            WHEN SUM(a.within_10s) &gt;= SUM(a.usage_count) * 0.95 THEN 10000
                            ELSE 10001
                          END AS p95Ms
                        FROM query_log_stats_daily_metric a
                        LEFT JOIN semantic_metric b
                          ON (CASE
                                WHEN LOCATE('__', a.metric) &gt; 0 THEN LEFT(a.metric, LOCATE('__', a.metric) - 1)
                                ELSE a.metric
                              END) = b.name
                         AND a.tenant_id = b.tenant_id
                         AND b.is_deleted = FALSE
                        WHERE a.dt &gt;= #{startDt}
                          AND a.dt &lt;= #{endDt}
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND a.tenant_id = #{tenantId}
                          </if>
                          AND a.user_id = #{userId}
                          <if test="originType != null and originType.trim() != ''">
                            AND a.query_origin_type = #{originType}
                          </if>
                          <if test="statusList != null and statusList.size() &gt; 0">
                            AND a.status IN
                            <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                              #{s}
                            </foreach>
                          </if>
                        GROUP BY
                          CASE
                            WHEN LOCATE('__', a.metric) &gt; 0 THEN CONCAT(
                              COALESCE(b.display_name, LEFT(a.metric, LOCATE('__', a.metric) - 1)),
                              SUBSTRING(a.metric, LOCATE('__', a.metric))
                            )
                            ELSE COALESCE(b.display_name, a.metric)
                          END
                        ORDER BY usageCount DESC
                        LIMIT #{topN}
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.UserTopMetricRow> selectUserTopMetrics(@Param("userId") String userId,
                        @Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("originType") String originType,
                        @Param("statusList") List<String> statusList,
                        @Param("topN") int topN);

        /**
         * Returns only labels, ordered by summed usage with topN as the cap. ORDER BY uses SUM
         * directly because no usage column is selected to refer to. Unlike the page queries, the
         * keyword is tested in WHERE on each raw row before grouping. A label whose raw rows only
         * partly match therefore sums just the matching rows. The returned strings use the same
         * label expression that selectMetricDailyCounts compares its metrics list against, so they
         * can be passed there unchanged.
         */
        @Select("""
                        <script>
                        SELECT
                          CASE
                            WHEN LOCATE('__', a.metric) &gt; 0 THEN CONCAT(
                              COALESCE(b.display_name, LEFT(a.metric, LOCATE('__', a.metric) - 1)),
                              SUBSTRING(a.metric, LOCATE('__', a.metric))
                            )
                            ELSE COALESCE(b.display_name, a.metric)
                          END AS metric
                        FROM query_log_stats_daily_metric a
                        LEFT JOIN semantic_metric b
                          ON (CASE
                                WHEN LOCATE('__', a.metric) &gt; 0 THEN LEFT(a.metric, LOCATE('__', a.metric) - 1)
                                ELSE a.metric
                              END) = b.name
                         AND a.tenant_id = b.tenant_id
                         AND b.is_deleted = FALSE
                        WHERE a.dt &gt;= #{startDt}
                          AND a.dt &lt;= #{endDt}
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND a.tenant_id = #{tenantId}
                          </if>
                          <if test="originType != null and originType.trim() != ''">
                            AND a.query_origin_type = #{originType}
                          </if>
                          <if test="keyword != null and keyword.trim() != ''">
                            AND (
                              LOWER(a.metric) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                              OR LOWER(
                                CASE
                                  WHEN LOCATE('__', a.metric) &gt; 0 THEN CONCAT(
                                    COALESCE(b.display_name, LEFT(a.metric, LOCATE('__', a.metric) - 1)),
                                    SUBSTRING(a.metric, LOCATE('__', a.metric))
                                  )
                                  ELSE COALESCE(b.display_name, a.metric)
                                END
                              ) LIKE CONCAT('%', LOWER(#{keyword}), '%')
                            )
                          </if>
                          <if test="hitAccMode != null and hitAccMode == 'HIT'">
                            AND a.hit_acc = TRUE
                          </if>
                          <if test="hitAccMode != null and hitAccMode == 'MISS'">
                            AND a.hit_acc = FALSE
                          </if>
                          <if test="statusList != null and statusList.size() &gt; 0">
                            AND a.status IN
                            <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                              #{s}
                            </foreach>
                          </if>
                        GROUP BY
                          CASE
                            WHEN LOCATE('__', a.metric) &gt; 0 THEN CONCAT(
                              COALESCE(b.display_name, LEFT(a.metric, LOCATE('__', a.metric) - 1)),
                              SUBSTRING(a.metric, LOCATE('__', a.metric))
                            )
                            ELSE COALESCE(b.display_name, a.metric)
                          END
                        ORDER BY SUM(a.usage_count) DESC
                        LIMIT #{topN}
                        </script>
                        """)
        List<String> selectTopMetrics(@Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("keyword") String keyword,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList,
                        @Param("topN") int topN);

        /**
         * Returns summed usage per day and label, ordered by day and then by label. The metrics
         * list is compared with the computed label, not the raw name. Passing 'sales__sum'
         * therefore matches nothing when that metric's label is 'Sales__sum'. A null or empty list
         * applies no metric filter and returns every label for every day. Days on which a label
         * has no rows produce no entry for that label. hitAccMode, status and origin type filters
         * act on raw rows before summing, as in the other queries.
         */
        @Select("""
                        <script>
                        SELECT
                          dt AS dt,
                          CASE
                            WHEN LOCATE('__', a.metric) &gt; 0 THEN CONCAT(
                              COALESCE(b.display_name, LEFT(a.metric, LOCATE('__', a.metric) - 1)),
                              SUBSTRING(a.metric, LOCATE('__', a.metric))
                            )
                            ELSE COALESCE(b.display_name, a.metric)
                          END AS metric,
                          SUM(a.usage_count) AS usageCount
                        FROM query_log_stats_daily_metric a
                        LEFT JOIN semantic_metric b
                          ON (CASE
                                WHEN LOCATE('__', a.metric) &gt; 0 THEN LEFT(a.metric, LOCATE('__', a.metric) - 1)
                                ELSE a.metric
                              END) = b.name
                         AND a.tenant_id = b.tenant_id
                         AND b.is_deleted = FALSE
                        WHERE a.dt &gt;= #{startDt}
                          AND a.dt &lt;= #{endDt}
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND a.tenant_id = #{tenantId}
                          </if>
                          <if test="originType != null and originType.trim() != ''">
                            AND a.query_origin_type = #{originType}
                          </if>
                          <if test="hitAccMode != null and hitAccMode == 'HIT'">
                            AND a.hit_acc = TRUE
                          </if>
                          <if test="hitAccMode != null and hitAccMode == 'MISS'">
                            AND a.hit_acc = FALSE
                          </if>
                          <if test="statusList != null and statusList.size() &gt; 0">
                            AND a.status IN
                            <foreach collection="statusList" item="s" open="(" close=")" separator=",">
                              #{s}
                            </foreach>
                          </if>
                          <if test="metrics != null and metrics.size() &gt; 0">
                            AND (
                              CASE
                                WHEN LOCATE('__', a.metric) &gt; 0 THEN CONCAT(
                                  COALESCE(b.display_name, LEFT(a.metric, LOCATE('__', a.metric) - 1)),
                                  SUBSTRING(a.metric, LOCATE('__', a.metric))
                                )
                                ELSE COALESCE(b.display_name, a.metric)
                              END
                            ) IN
                            <foreach collection="metrics" item="m" open="(" close=")" separator=",">
                              #{m}
                            </foreach>
                          </if>
                        GROUP BY a.dt,
                          CASE
                            WHEN LOCATE('__', a.metric) &gt; 0 THEN CONCAT(
                              COALESCE(b.display_name, LEFT(a.metric, LOCATE('__', a.metric) - 1)),
                              SUBSTRING(a.metric, LOCATE('__', a.metric))
                            )
                            ELSE COALESCE(b.display_name, a.metric)
                          END
                        ORDER BY a.dt, metric
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.MetricDailyCountRow> selectMetricDailyCounts(@Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("originType") String originType,
                        @Param("hitAccMode") String hitAccMode,
                        @Param("statusList") List<String> statusList,
                        @Param("metrics") List<String> metrics);

        /**
         * Ranks dimensions by how often they were queried together with one raw metric, summing
         * co_query_count from the co-occurrence table over the inclusive date range. The metric is
         * matched exactly, with no '__' splitting. displayName falls back to the dimension name
         * when no live definition exists, and grouping includes that expression so the selected
         * column is grouped. The join uses each row's own tenant, so with no tenant filter a
         * dimension named differently in two tenants yields two rows. topN caps the list.
         */
        @Select("""
                        <script>
                        SELECT
                          co.dimension AS dimension,
                          COALESCE(sd.display_name, co.dimension) AS displayName,
                          SUM(co.co_query_count) AS coQueryCount
                        FROM query_log_metric_dim_co_daily co
                        LEFT JOIN semantic_dimension sd
                          ON sd.name = co.dimension
                         AND sd.tenant_id = co.tenant_id
                         AND sd.is_deleted = FALSE
                        WHERE co.dt &gt;= #{startDt}
                          AND co.dt &lt;= #{endDt}
                          AND co.metric = #{metric}
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND co.tenant_id = #{tenantId}
                          </if>
                        GROUP BY co.dimension, COALESCE(sd.display_name, co.dimension)
                        ORDER BY coQueryCount DESC
                        LIMIT #{topN}
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.MetricRelatedDimensionRow> selectRelatedDimensionsByMetric(
                        @Param("metric") String metric,
                        @Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("topN") int topN);

        /**
         * Ranks metrics by how often they were queried together with one dimension, summing
         * co_query_count over the inclusive date range. It returns both the raw metric and its
         * label. The label takes the part before the first '__' and looks it up in semantic_metric
         * for the same tenant, keeping the suffix, and falls back to the raw text when no live row
         * exists. Grouping by raw metric and label keeps raw names distinct, so 'sales__sum' and
         * 'sales__avg' stay separate rows. topN caps the result.
         */
        @Select("""
                        <script>
                        SELECT
                          co.metric AS metric,
                          CASE
                            WHEN LOCATE('__', co.metric) &gt; 0 THEN CONCAT(
                              COALESCE(sm.display_name, LEFT(co.metric, LOCATE('__', co.metric) - 1)),
                              SUBSTRING(co.metric, LOCATE('__', co.metric))
                            )
                            ELSE COALESCE(sm.display_name, co.metric)
                          END AS displayName,
                          SUM(co.co_query_count) AS coQueryCount
                        FROM query_log_metric_dim_co_daily co
                        LEFT JOIN semantic_metric sm
                          ON (CASE
                                WHEN LOCATE('__', co.metric) &gt; 0 THEN LEFT(co.metric, LOCATE('__', co.metric) - 1)
                                ELSE co.metric
                              END) = sm.name
                         AND co.tenant_id = sm.tenant_id
                         AND sm.is_deleted = FALSE
                        WHERE co.dt &gt;= #{startDt}
                          AND co.dt &lt;= #{endDt}
                          AND co.dimension = #{dimension}
                          <if test="tenantId != null and tenantId.trim() != ''">
                            AND co.tenant_id = #{tenantId}
                          </if>
                        GROUP BY co.metric,
                          CASE
                            WHEN LOCATE('__', co.metric) &gt; 0 THEN CONCAT(
                              COALESCE(sm.display_name, LEFT(co.metric, LOCATE('__', co.metric) - 1)),
                              SUBSTRING(co.metric, LOCATE('__', co.metric))
                            )
                            ELSE COALESCE(sm.display_name, co.metric)
                          END
                        ORDER BY coQueryCount DESC
                        LIMIT #{topN}
                        </script>
                        """)
        List<QueryAccessAnalysisDTO.DimensionRelatedMetricRow> selectRelatedMetricsByDimension(
                        @Param("dimension") String dimension,
                        @Param("startDt") String startDt,
                        @Param("endDt") String endDt,
                        @Param("tenantId") String tenantId,
                        @Param("topN") int topN);
}
