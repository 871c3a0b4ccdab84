/*
 * Serializable data holder for a titled joke text with its attribution, where Lombok generates
 * accessors, equality and toString for every field.
 */
package com.calvalio.TAT.model.cpp;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class Joke implements Serializable {
    private String title;
    private String text;
    private String attribution;
    String attributionMarkup;
    private String attributionURL;
}
