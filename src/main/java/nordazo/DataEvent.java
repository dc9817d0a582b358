/*
 * Callback that Nordazo's receiver thread runs once enough packets are queued.
 */
package nordazo;

abstract class DataEvent
{
  abstract void process();
}
