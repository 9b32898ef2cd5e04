/*
 * Answers a self-check over HTTP. The plain route asks SelfCheckService for check(false), the
 * details route asks for check(true), and both turn the returned status into an HTTP code.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.SelfCheckDTO;
import com.rallavex.can.service.SelfCheckService;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/self-check")
public class SelfCheckController {

    private final SelfCheckService service;

    public SelfCheckController(SelfCheckService service) {
        this.service = service;
    }

    @GetMapping
    public ResponseEntity<SelfCheckDTO> check() {
        return response(service.check(false));
    }

    @GetMapping("/details")
    public ResponseEntity<SelfCheckDTO> details() {
        return response(service.check(true));
    }

    /**
     * A status of exactly "DOWN" yields 503 so a probe can read failure from the code alone. Any
     * other status, or a null DTO, yields 200 with the body unchanged.
     */
    private ResponseEntity<SelfCheckDTO> response(SelfCheckDTO dto) {
        HttpStatus status = dto != null && "DOWN".equals(dto.getStatus())
                ? HttpStatus.SERVICE_UNAVAILABLE
                : HttpStatus.OK;
        return ResponseEntity.status(status).body(dto);
    }
}
