package com.pelvofen.bdt.logger;

import org.springframework.stereotype.Service;

/**
 * Logging service bean. TransformationService autowires it, so it must exist in the context; no
 * member is used yet, logging itself goes through slf4j (see logback.xml).
 */
@Service
public class LoggerService {
}
