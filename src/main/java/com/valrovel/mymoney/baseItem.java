/*
 * Empty common supertype that mmItem, mmdtItem and loadingItem extend.
 */
package com.valrovel.mymoney;

class baseItem {
}
