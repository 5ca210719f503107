package com.google.android.gms.e;

/**
 * Forwards each call unchanged to the single e instance created in the constructor; the boolean
 * variants pass back its result.
 */
public class b_2<TResult> {
   private final e<TResult> a;

   public b_2() {
      this.a = new e();
   }

   public void a(TResult result) {
      this.a.a(result);
   }

   public boolean b(TResult result) {
      return this.a.b(result);
   }

   public void a(Exception exception) {
      this.a.a(exception);
   }

   public boolean b(Exception exception) {
      return this.a.b(exception);
   }
}
