/*
 * Empty baseItem subtype that carries no data; only its type sets it apart.
 */
package com.valrovel.mymoney;

class loadingItem extends baseItem {
}
