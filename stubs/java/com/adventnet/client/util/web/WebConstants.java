/*
 * Stand-in for the vendor web framework's constants interface.
 */
package com.adventnet.client.util.web;

public interface WebConstants
{
}
