/*
 * Holds one reusable composable lambda per small UI fragment, so callers can pass the same object
 * each time. The compiler makes each private content body a keyed composable lambda instance;
 * each public field holds that same instance, typed as a Function3 over the receiver scope, the
 * Composer and an Int, and the internal getters return those fields. Property initializers run top
 * to bottom, so each content body must stay declared above the field that holds it.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.Unit

/**
 * This suppression covers the cast in [instance]: a plain unchecked cast, because Kotlin's checked
 * cast to a Function3 tests the arity that a composable lambda reports first (2) and fails.
 */
@Suppress("UNCHECKED_CAST")
public object ComposableSingletonsPreviewViewersKt {
  // Composable bodies held by the public fields below.
  private val content1: @Composable RowScope.() -> Unit = { ComposableSingletonsPreviewViewers1() }

  private val content2: @Composable RowScope.() -> Unit = { ComposableSingletonsPreviewViewers2() }

  private val content3: @Composable RowScope.() -> Unit = { ComposableSingletonsPreviewViewers3() }

  private val content4: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsPreviewViewers4() }

  private fun <T> instance(block: Any): T = block as T

  @JvmField
  public var lambda_1: Function3<RowScope, Composer, Int, Unit> =
      instance(content1)

  @JvmField
  public var lambda_2: Function3<RowScope, Composer, Int, Unit> =
      instance(content2)

  @JvmField
  public var lambda_3: Function3<RowScope, Composer, Int, Unit> =
      instance(content3)

  @JvmField
  public var lambda_4: Function3<LazyItemScope, Composer, Int, Unit> =
      instance(content4)

  /**
   * These getters read the field when they are called, so if a public var is reassigned, the next
   * caller gets the new value.
   */
  internal fun getLambda_1(): Function3<RowScope, Composer, Int, Unit> = lambda_1

  internal fun getLambda_2(): Function3<RowScope, Composer, Int, Unit> = lambda_2

  internal fun getLambda_3(): Function3<RowScope, Composer, Int, Unit> = lambda_3

  internal fun getLambda_4(): Function3<LazyItemScope, Composer, Int, Unit> =
      lambda_4
}
