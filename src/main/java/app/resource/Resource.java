package app.resource;

import java.io.InputStream;

import d8.b0_2.d_2.b_2;

/**
 * Pairs a label and a readable stream with a b_2 value.
 */
interface Resource {

    String getLabel();

    InputStream openStream();

    b_2 getComponent();
}
