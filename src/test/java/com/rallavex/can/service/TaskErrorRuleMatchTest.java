/*
 * Checks TaskErrorTypeService.matchErrorTypeByTail against five fixed rules, with contains and
 * regex matching both ignoring case.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.TaskErrorRuleDTO;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

/** Rule order of the error-type classifier: last matching line first, then the lowest priority. */
class TaskErrorRuleMatchTest {

    static TaskErrorRuleDTO rule(long id, String keyword, String mode, Integer priority, String type) {
        TaskErrorRuleDTO r = new TaskErrorRuleDTO();
        r.setId(id);
        r.setKeyword(keyword);
        r.setMatchMode(mode);
        r.setPriority(priority);
        r.setErrorType(type);
        return r;
    }

    /**
     * Rule 2 has no mode, rule 3 a padded lowercase mode, rule 4 an invalid regex and rule 5 no
     * priority; the rows show null priority ranking after 100 and the bad regex matching nothing
     * instead of throwing.
     */
    static final List<TaskErrorRuleDTO> RULES = List.of(
            rule(1, "timeout", "CONTAINS", 100, "超时"),
            rule(2, "connection refused", null, 20, "连接失败"),
            rule(3, "exit code [1-9]\\d*", " regex ", 50, "非零退出"),
            rule(4, "[unclosed", "REGEX", 1, "坏正则"),
            rule(5, "TIMEOUT", "CONTAINS", null, "默认优先级"));

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "read TIMEOUT after 30s                                  | 超时",
            "Connection Refused by host\\nall done                   | 连接失败",
            "socket timeout: connection refused                      | 连接失败",
            "connection refused\\nprocess exit code 137              | 非零退出",
            "process EXIT CODE 2 after timeout                       | 非零退出",
            "process exit code 0\\n[unclosed bracket                 | ",
            "{}                                                      | "})
    void lastMatchingLineWinsThenLowestPriority(String log, String expected) {
        // Literal \n becomes a newline and an empty expected cell is null; in row four the regex
        // on the last line beats the earlier connection-refused line despite its lower priority
        // 20.
        String text = log.trim().replace("\\n", "\n");
        assertThat(TaskErrorTypeService.matchErrorTypeByTail(text, RULES, 200)).isEqualTo(expected);
    }

    @ParameterizedTest
    @CsvSource({"1, ", "2, 连接失败"})
    void onlyTheTailLinesAreSearched(int tailLines, String expected) {
        assertThat(TaskErrorTypeService.matchErrorTypeByTail("connection refused\nok", RULES, tailLines))
                .isEqualTo(expected);
    }
}
