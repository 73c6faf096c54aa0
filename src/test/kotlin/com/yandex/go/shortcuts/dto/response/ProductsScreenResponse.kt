/*
 * An empty made-up type, the argument of the hooked shortcuts mapper.
 */
package com.yandex.go.shortcuts.dto.response

class ProductsScreenResponse
