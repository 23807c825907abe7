/*
 * Continuation that AuthApiClient attaches to queued tasks. If the finished task failed with a
 * ResultException, it passes operation.call() to client.runOperation and returns that; otherwise
 * it returns the finished task unchanged.
 */
package app.auth;

import api.ResultException;

import tasks.Continuation;
import tasks.Task;

final class AuthResultContinuation implements Continuation {
  private final ApiCall operation;
  private final AuthApiClient client;

  AuthResultContinuation(AuthApiClient client, ApiCall task) {
    this.operation = task;
    this.client = client;
  }

  @Override
  public final Object then(Task task) {
    return task.getException() instanceof ResultException
        ? this.client.runOperation(this.operation.call())
        : task;
  }
}
