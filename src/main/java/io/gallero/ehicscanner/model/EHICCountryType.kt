/*
 * Enumerates the countries a card can belong to, each tagged with a fixed integer id.
 */
package io.gallero.ehicscanner.model

/**
 * The ids run from 0 to 27 in declaration order, so each one equals the entry's ordinal.
 */
public enum class EHICCountryType(val id: Int) {
    Austria(0),
    Belgium(1),
    Bulgaria(2),
    Croatia(3),
    Cyprus(4),
    CzechRepublic(5),
    Denmark(6),
    Estonia(7),
    Finland(8),
    France(9),
    Germany(10),
    Greece(11),
    Hungary(12),
    Ireland(13),
    Italy(14),
    Latvia(15),
    Lithuania(16),
    Luxembourg(17),
    Malta(18),
    Netherlands(19),
    Poland(20),
    Portugal(21),
    Romania(22),
    Slovakia(23),
    Slovenia(24),
    Spain(25),
    Sweden(26),
    Switzerland(27)
}
