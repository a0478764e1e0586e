/*
 * Declares an empty class with no declared members.
 */
package com.lorravan.smartdiaper.util;

public class SDSweetAlertDialog
{
}
