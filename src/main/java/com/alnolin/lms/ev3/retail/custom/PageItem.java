/*
 * Holds the control type id shown on one pager page.
 */
package com.alnolin.lms.ev3.retail.custom;

class PageItem {
    int pageId;
}
