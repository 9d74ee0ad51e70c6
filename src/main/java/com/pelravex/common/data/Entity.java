package com.pelravex.common.data;

/**
 * Abstract base of a caller's entities.
 */
public abstract class Entity implements IPersistentEntity {
}
