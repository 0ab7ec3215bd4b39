/*
 * Selects which of GlossaryReader's three parsers reads a glossary stream.
 */
package com.solrirel.etextbooks2.model.epub3.readers;

public enum GlossaryFormat
{
    XHTML, JSON, XML;
}
