/*
 * A sample module's entry point that prints a greeting from the core module.
 */
package sample.app;

import sample.core.Greeter;

public class App {
  public static void main(String[] args) {
    System.out.println(new Greeter().greet("world"));
  }
}
