/*
 * Holds a verdict of type Discard, Unsolicited or Response, plus an optional list of integers that
 * the one-argument constructor leaves null.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class TransportVerdict
{
    enum Type
    {
        Discard, Unsolicited, Response
    }

    private Type                        type;
    private ArrayList<Integer>          numbers;

    TransportVerdict(Type type) { this(type, null); }

    TransportVerdict(Type type, ArrayList<Integer> numbers)
    {
        this.type = type;
        this.numbers = numbers;
    }

    ArrayList<Integer> getNumbers() { return numbers; }
    Type        getType()   { return type;      }
}
