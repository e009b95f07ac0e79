/*
 * Holds one reusable composable lambda per small UI fragment, so callers can pass the same object
 * each time. composableLambdaInstance wraps each private content body into a public field typed as
 * a Function3 over the receiver scope, the Composer and an Int, and the internal getters return
 * those fields. Property initializers run top to bottom, so each content body must stay declared
 * above the field that wraps it.
 */
package com.drataza.drive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.Unit

/**
 * This suppression covers the casts below, which cannot be checked at run time because the type
 * arguments of Function3 are erased.
 */
@Suppress("UNCHECKED_CAST")
public object ComposableSingletonsPreviewViewersKt {
  // Composable bodies wrapped by the keyed lambda instances below.
  private val content1: @Composable RowScope.() -> Unit = { ComposableSingletonsPreviewViewers1() }

  private val content2: @Composable RowScope.() -> Unit = { ComposableSingletonsPreviewViewers2() }

  private val content3: @Composable RowScope.() -> Unit = { ComposableSingletonsPreviewViewers3() }

  private val content4: @Composable LazyItemScope.() -> Unit = { ComposableSingletonsPreviewViewers4() }

  /**
   * The false argument makes the instance untracked, and each field passes its own distinct key.
   */
  @JvmField
  public var lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1635391407, false, content1) as Function3<RowScope, Composer, Int, Unit>

  @JvmField
  public var lambda_2: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1819729747, false, content2) as Function3<RowScope, Composer, Int, Unit>

  @JvmField
  public var lambda_3: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-686037117, false, content3) as Function3<RowScope, Composer, Int, Unit>

  @JvmField
  public var lambda_4: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-592066495, false, content4) as Function3<LazyItemScope, Composer, Int, Unit>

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
