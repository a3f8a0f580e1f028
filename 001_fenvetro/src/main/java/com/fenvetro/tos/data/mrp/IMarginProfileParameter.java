package com.fenvetro.tos.data.mrp;

/**
 * A parameter of a margin profile. Implementations are enums, so they serve as stable map keys.
 */
public interface IMarginProfileParameter {
}
