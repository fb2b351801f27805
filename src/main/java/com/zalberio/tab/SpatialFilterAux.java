/*
 * Empty package-private class with no fields or methods.
 */
package com.zalberio.tab;

class SpatialFilterAux
{
}
