/*
 * Builds and checks signed links that confirm a recovery for one alert event. Both buildConfirmUrl
 * and verify go through sign, an HMAC-SHA256 hex digest of "eventId|exp" keyed with a secret from
 * ConfigService, so a link checks out only while the same secret is returned.
 */
package com.rallavex.can.service;

import com.rallavex.can.util.Sha256Utils;

import java.time.Instant;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 恢复确认链接：HMAC-SHA256 签名，防篡改并限制有效期。
 */
@Service
public class AlertRecoveryLinkService {

    /**
     * 24 hours in seconds (86400), added to the current epoch second to form exp.
     */
    private static final long DEFAULT_TTL_SECONDS = 24 * 60 * 60;

    static final String CONFIRM_PATH = "/alerts/recovery";

    private final ConfigService configService;

    public AlertRecoveryLinkService(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * 生成带签名的恢复确认链接；未配置看板地址时返回 null。
     */
    public String buildConfirmUrl(Long eventId) {
        if (eventId == null) {
            return null;
        }
        String baseUrl = configService.getDashboardBaseUrl();
        if (!StringUtils.hasText(baseUrl)) {
            return null;
        }
        long exp = Instant.now().getEpochSecond() + DEFAULT_TTL_SECONDS;
        String sig = sign(eventId, exp);
        // Only the event id and exp are signed; the base URL and path are not part of the
        // signature.
        return baseUrl + CONFIRM_PATH + "?event=" + eventId + "&exp=" + exp + "&sig=" + sig;
    }

    /**
     * 校验签名与过期时间，返回事件 ID；失败时 valid=false。
     */
    public VerifyResult verify(String eventParam, String expParam, String sigParam) {
        Long eventId = parseLong(eventParam);
        Long exp = parseLong(expParam);
        if (eventId == null || exp == null || !StringUtils.hasText(sigParam)) {
            return VerifyResult.invalid("链接参数不完整或已损坏");
        }
        String expected = sign(eventId, exp);
        // The signature is checked before the expiry, so an expired result is given only for a
        // link whose signature matched.
        if (!Sha256Utils.constantTimeEquals(expected, sigParam.trim())) {
            return VerifyResult.invalid("链接签名无效");
        }
        // A link is still valid during its exp second and expires only once the current second is
        // past it.
        if (Instant.now().getEpochSecond() > exp) {
            return VerifyResult.expired(eventId);
        }
        return VerifyResult.ok(eventId);
    }

    private String sign(long eventId, long exp) {
        String secret = configService.getOrCreateRecoveryLinkSecret();
        return Sha256Utils.hmacSha256Hex(secret, eventId + "|" + exp);
    }

    /**
     * Blank or non-numeric input gives null instead of throwing, which verify reports as an
     * incomplete or damaged link.
     */
    private Long parseLong(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * valid and expired are never both true, and only an invalid result carries no event id.
     */
    public record VerifyResult(boolean valid, boolean expired, Long eventId, String reason) {

        public static VerifyResult ok(Long eventId) {
            return new VerifyResult(true, false, eventId, null);
        }

        public static VerifyResult expired(Long eventId) {
            return new VerifyResult(false, true, eventId, "链接已过期，请回看板手动操作");
        }

        public static VerifyResult invalid(String reason) {
            return new VerifyResult(false, false, null, reason);
        }
    }
}
